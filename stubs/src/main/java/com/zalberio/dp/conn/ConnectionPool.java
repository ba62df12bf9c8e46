/* Stand-in for the mapping engine: hands out and takes back JDBC connections for ConnectionFactory. */
package com.zalberio.dp.conn;

import java.sql.Connection;
import java.util.Properties;

public interface ConnectionPool {

    Connection getConnection(String url, Properties properties) throws Exception;

    void putConnection(Connection connection) throws Exception;

    void dispose() throws Exception;
}
