/* Stand-in for the mapping engine: hands out JDBC connections. A URL "jdbc:mipool:<name>" names a connection
   registered with addNamedConnection; any other URL goes to DriverManager. The system property
   com.zalberio.dp.ConnectionPoolClass names a ConnectionPool class to use instead. */
package com.zalberio.dp.conn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConnectionFactory {

    private static final String POOL_PREFIX = "jdbc:mipool:";

    private static final Map<String, Properties> NAMED = new HashMap<String, Properties>();

    private static ConnectionPool pool;

    public static synchronized void addNamedConnection(String name, String driver, String url, String user,
            String password, Properties properties, int prestart, int max, int timeout) {
        Properties p = new Properties();
        if (properties != null) {
            p.putAll(properties);
        }
        p.setProperty("driver", driver);
        p.setProperty("url", url);
        if (user != null) {
            p.setProperty("user", user);
        }
        if (password != null) {
            p.setProperty("password", password);
        }
        NAMED.put(name, p);
    }

    /** Opened and closed one at a time: an embedded database (HSQLDB's shutdown=true) opens and closes with them. */
    public static synchronized Connection getConnection(String url, Properties properties) throws Exception {
        return getPool().getConnection(url, properties);
    }

    public static synchronized void putConnection(Connection connection) throws Exception {
        getPool().putConnection(connection);
    }

    private static synchronized ConnectionPool getPool() throws Exception {
        if (pool == null) {
            String className = System.getProperty("com.zalberio.dp.ConnectionPoolClass");
            pool = className != null ? (ConnectionPool) Class.forName(className).getDeclaredConstructor().newInstance()
                    : new DriverManagerPool();
        }
        return pool;
    }

    /** Opens a connection per request and closes it when it is put back. */
    static class DriverManagerPool implements ConnectionPool {

        public Connection getConnection(String url, Properties properties) throws Exception {
            if (url.startsWith(POOL_PREFIX)) {
                Properties named;
                synchronized (ConnectionFactory.class) {
                    named = NAMED.get(url.substring(POOL_PREFIX.length()));
                }
                if (named == null) {
                    throw new IllegalArgumentException("Unknown named connection: " + url);
                }
                Class.forName(named.getProperty("driver"));
                Properties props = new Properties();
                props.putAll(named);
                props.remove("url");
                props.remove("driver");
                return DriverManager.getConnection(named.getProperty("url"), props);
            }
            return DriverManager.getConnection(url, properties != null ? properties : new Properties());
        }

        public void putConnection(Connection connection) throws Exception {
            connection.close();
        }

        public void dispose() {
        }
    }
}
