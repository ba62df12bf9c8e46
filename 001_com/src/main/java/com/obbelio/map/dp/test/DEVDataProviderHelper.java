package com.obbelio.map.dp.test;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

/**
 * Holds connection settings. Depending on the constructor, either a Properties object or a
 * separate user and password is set, and the other stays null.
 */
public class DEVDataProviderHelper implements DataProviderHelper {
	
	/**
	 * Properties of the connection
	 */
	private Properties connectionProperties = null;
	
	/**
	 * Connection URL
	 */
	private String url = null;
	/**
	 * Driver class name
	 */
	private String driverClassName = null;
	/**
	 * JDBC user name
	 */
	private String user = null;
	
	/** password
	 */
	private String password = null;

	/**
	 * Constructor for DEVDataProviderHelper.
	 */
	public DEVDataProviderHelper() {
		super();
	}
	
	/**
	 * Constructor for DEVDataProviderHelper.
	 */
	public DEVDataProviderHelper(String url, Properties connectProperties,String driverClassName) {
		super();
		this.url = url;
		// The caller's Properties object is stored itself, not a copy.
		connectionProperties = connectProperties;
		this.driverClassName = driverClassName;
	}
	
	/**
	 * Constructor for DEVDataProviderHelper.
	 */
	public DEVDataProviderHelper(String url, String user, String pwd, String driverClassName) {
		// With this constructor connectionProperties stays null, and the credentials are available
		// only through getUser and getPassword.
		super();
		this.url = url;
		this.user = user;
		password = pwd;
		this.driverClassName = driverClassName; 
	}

	/**
	 * Returns the connectionProperties.
	 * @return Properties
	 */
	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	/**
	 * Returns the driverClassName.
	 * @return String
	 */
	public String getDriverClass() {
		return driverClassName;
	}

	/**
	 * Returns the url.
	 * @return String
	 */
	public String getURL() {
		return url;
	}
	
	public String getUser() {
		return user;
	}
	/**
	 * Returns the password.
	 * @return String
	 */
	public String getPassword() {
		return password;
	}
}
