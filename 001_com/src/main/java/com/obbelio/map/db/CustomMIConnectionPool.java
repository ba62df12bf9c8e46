package com.obbelio.map.db;

import com.obbelio.util.Tools;
import com.zalberio.dp.conn.ConnectionPool;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of ConnectionPool interface for DBCP. To configure it in the app config file:<br>
 * 
 * <code>
 * <br>&lt;sys-property key="com.zalberio.dp.ConnectionPoolClass" value="com.obbelio.map.db.CustomMIConnectionPool"/&gt;
 * </code><br>
 * 
 * To use it, the queries have to be specified like "<b>jdbc:mipool:Sample Connection</b>". "Sample Connection" is a connection name
 * configured in miconnections.properties (Connection1_name=Sample Connection)<br><br>
 * 
 * Normally this file is called <b>or.xml</b>:<br>
 * <code>
 *   &lt;connection name="samplequery" objecttype="QueryDataProvider"&gt;<br>
 *    &lt;url&gt;jdbc:mipool:Sample Connection&lt;/url&gt;<br>
 *    &lt;query&gt;select * from LETTERS2&lt;/query&gt;<br>
 *  &lt;/connection&gt;
 * </code><br><br>
 */

public class CustomMIConnectionPool implements ConnectionPool 
{	
	private static final Log log = LogFactory.getLog(CustomMIConnectionPool.class);
	
	private static Map<String, DataSource> dataSources = new HashMap<String, DataSource>();
	
	// a sync object to lock the dataSources map when initializing a connection pool entry
	private static final Object lock = new Object();

	/**
	 * returns the datasource with the specified id
	 */
	private DataSource getDataSource(String id) throws Exception 
	{
		synchronized (lock) {
			if (dataSources.get(id) == null){
				log.debug("datasource not found for id '" + id + "', creating it");
				/* it is the first time the datasource is being invoked, so put it in the map */
				dataSources.put(id, createDataSource(id));
			}
			return dataSources.get(id);
		}
    }
	/**
	 * the datasource factory
	 *
	 */
	protected DataSource createDataSource(String id) throws Exception {
		InputStream is = new FileInputStream(Tools.getString("filesHome") + "/WEB-INF/classes/" + "miconnections.properties");
		try {
			Properties properties = new Properties();
			properties.load(is);
			int i = 1;
			while (true) {
				String name = properties.getProperty("Connection" + i + "_name");
				if (name == null)
					throw new Exception("name not found");
				if (name.equals(id)){
					log.debug("found info to create datasource for '" + id + "'");
				    BasicDataSource ds = new BasicDataSource();
				    Class.forName(properties.getProperty("Connection" + i + "_driver"));
				    ds.setDriverClassName(properties.getProperty("Connection" + i + "_driver"));
				    ds.setUsername(properties.getProperty("Connection" + i + "_user"));
				    ds.setPassword(properties.getProperty("Connection" + i + "_password"));
				    ds.setUrl(properties.getProperty("Connection" + i + "_url"));
					ds.setInitialSize(Integer.parseInt(properties.getProperty("Connection" + i + "_prestart")));
					ds.setMaxActive(Integer.parseInt(properties.getProperty("Connection" + i + "_max")));
					ds.addConnectionProperty("prefetch", properties.getProperty("Connection" + i + "_prefetch"));
					ds.setMinEvictableIdleTimeMillis(Integer.parseInt(properties.getProperty("Connection" + i + "_timeout")) * 1000);
					ds.setTimeBetweenEvictionRunsMillis(Integer.parseInt(properties.getProperty("Connection" + i + "_timeout")) * 1000);
					ds.setNumTestsPerEvictionRun(-1);
					/** read some properties from a non dbcp properties file */
					Properties extraParams = new Properties();
					String extraParamsPath = Tools.getString("filesHome") + "/WEB-INF/classes/" + 
						"com/obbelio/map/db/CustomMIConnectionPool.properties";
					InputStream extraParamsIS = new FileInputStream(extraParamsPath);
					try {
						extraParams.load(extraParamsIS);
				    } finally {
				    	extraParamsIS.close();
				    }
				    ds.setMaxWait(Integer.parseInt(extraParams.getProperty("maxWait")));
				    ds.setMinIdle(Integer.parseInt(extraParams.getProperty("minIdle")));
				    ds.setTestOnBorrow(Boolean.parseBoolean(extraParams.getProperty("testOnBorrow")));
				    ds.setValidationQuery(extraParams.getProperty("validationQuery"));
				    
				    return ds;
				}
				i++;
			}
		} catch (Exception e) {
			log.error("Unable to find a connection named '" + id + "' in the miconnection file", e);
			throw e;
		} finally {
			is.close();
		}
	}
	
	/**
	 * Closes every pooled data source and clears the cache.
	 */
	public static void forceDispose() throws Exception {
		log.debug("dispose()");
		if (dataSources != null){
			synchronized (lock) {
				for (DataSource dataSource : dataSources.values()){
					if (dataSource != null)
						((BasicDataSource) dataSource).close();
				}
				dataSources.clear();
			}
		}
	}
	
	/**
	 * Delegates to forceDispose().
	 */
	public void dispose() throws Exception {
		forceDispose();
	}
	
	/**
	 * Called by the MapInfo Data Provider interface and returns a DBCP 
	 * connection from the pool.
	 */
	public Connection getConnection(String str, Properties properties) throws Exception 
	{
		log.debug("getConnection() str: " + str);

		/*
		 * when a connection is not from a pool, go back to the old driver way.
		 */
		Connection connection = null;
		if (str.startsWith("jdbc:mipool:")) {
			log.debug("getConnection() the connection is from a pool, using custom pool");
			String id = str.replaceAll("jdbc[:]mipool[:]", "");
			log.debug("getConnection() id: " + id);
            connection = getDataSource(id).getConnection();
		}else {
			log.debug("getConnection() the connection is NOT from a pool");
			connection = DriverManager.getConnection(str, properties);
		}
		log.debug("getConnection() connection instance: " + connection.toString());
		return connection;
	}
	
    /**
     * sends the connection back to the pool
     */
	public void putConnection(Connection connection) throws Exception {
		log.debug("putConnection() connection instance: " + connection.toString());
		connection.close();
	}
}
