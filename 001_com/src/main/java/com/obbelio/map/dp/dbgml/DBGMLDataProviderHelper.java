/*
 * Holds the JDBC connection settings (URL, driver class, connection properties and, from the
 * four-argument constructor only, user and password) that callers read back through the getters.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

public class DBGMLDataProviderHelper implements DataProviderHelper {

	private Properties connectionProperties = null;

	private String url = null;

	private String driverClassName = null;

	private String user = null;

	private String password = null;

	public DBGMLDataProviderHelper() {
	}

	/**
	 * Keeps the given Properties object itself and leaves user and password null, so getUser and
	 * getPassword return null even when the properties hold credentials.
	 */
	public DBGMLDataProviderHelper(String url, Properties connectionProps,
			String driverClassName) {
		this.url = url;
		this.connectionProperties = connectionProps;
		this.driverClassName = driverClassName;
	}

	public DBGMLDataProviderHelper(String url, String user, String pwd,
			String driver) {
		this.url = url;
		this.user = user;
		this.password = pwd;
		this.driverClassName = driver;

		// Properties rejects null values, so user, pwd and driver must all be non-null here.
		connectionProperties = new Properties();
		connectionProperties.setProperty("user", user);
		connectionProperties.setProperty("password", pwd);
		connectionProperties.setProperty("driver", driver);
	}

	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	public String getDriverClass() {
		return driverClassName;
	}

	public String getURL() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

}
