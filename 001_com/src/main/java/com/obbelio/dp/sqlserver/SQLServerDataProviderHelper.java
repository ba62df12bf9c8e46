/*
 * Holds the connection settings of a SQL Server data provider: its URL, an optional driver class,
 * credentials and a Properties set. The first constructor keeps the given Properties and leaves
 * user and password null. The second builds the Properties from whichever of user, password and
 * driver are non-null, under those key names. The getters return the stored references, so callers
 * share the same Properties instance.
 */
package com.obbelio.dp.sqlserver;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Helper class for argument of DataProviderRef used with SQLServer
 */
public class SQLServerDataProviderHelper implements DataProviderHelper {

	private static Logger log = Logger.getLogger(SQLServerDataProviderHelper.class);
	
	private Properties connectionProperties = null;

	private String url = null;
	
	private String driverClass = null;
	
	private String user = null;
	
	private String password = null;

	/**
	 * Constructor
	 * @param url
	 * @param connectionProps
	 * @param driverClass
	 */
	public SQLServerDataProviderHelper(String url, Properties connectionProps, String driverClass ){
		log.debug("new SQLServerDataProviderHelper(url, connectionProps, driverClass)");
		this.url = url;
		this.connectionProperties = connectionProps;
		this.driverClass = driverClass;
	}

	/**
	 * Constructor
	 * @param url
	 * @param user
	 * @param pwd
	 * @param driver
	 */
	public SQLServerDataProviderHelper(String url, String user, String pwd, String driver){
		log.debug("new SQLServerDataProviderHelper(url, user, password, driverClass)");
		this.url = url;
		this.user = user;
		this.password = pwd;
		this.driverClass = driver;
		
		// Only non-null values are stored, because Properties rejects null values.
		this.connectionProperties = new Properties();
		if(user != null)
			this.connectionProperties.setProperty("user", user);
		// password was just assigned from pwd, so this tests pwd.
		if(password != null)
			this.connectionProperties.setProperty("password", pwd);
		if(driver != null)
			this.connectionProperties.setProperty("driver", driver);
	}
	
	public Properties getConnectionProperties(){
		return this.connectionProperties;
	}
	
	public String getDriverClass(){
		return this.driverClass;
	}
	
	public String getURL(){
		return this.url;
	}
	
	public String getUser(){
		return this.user;
	}
	
	public String getPassword(){
		return this.password;
	}
	
}
