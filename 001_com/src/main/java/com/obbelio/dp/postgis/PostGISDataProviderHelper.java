package com.obbelio.dp.postgis;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * DataProviderHelper used to build DataLayer and QueryXML.
 *
 */
public class PostGISDataProviderHelper implements DataProviderHelper {
	
	
	private static Log log = LogFactory.getLog(PostGISDataProviderHelper.class);

	private Properties connectionProperties = null;
	private String url = null;
	private String driverClass = null;
	private String user = null;
	private String password = null;
	
	/**
	 * Creates a new helper.
	 * 
	 * @param url
	 * @param connectionProps
	 *            connection properties; the driver class is added to them
	 * @param driverClass
	 */
	public PostGISDataProviderHelper(String url, Properties connectionProps,
			String driverClass) {
		
		log.trace("new PostGISDataProviderHelper(url, connectionProps, driverClass)"); //$NON-NLS-1$

		connectionProps.setProperty("driver", driverClass); //$NON-NLS-1$
		this.url = url;
		this.connectionProperties = connectionProps;
		this.driverClass = driverClass;
		
	}

	/**
	 *  Creates a new helper 
	 * @param url
	 * @param user
	 * @param pwd
	 * @param driver
	 */
	public PostGISDataProviderHelper(String url, String user, String pwd, String driver) {
		log.trace("new PostGISDataProviderHelper(url, user, password, driverClass)"); //$NON-NLS-1$
		
		//Load the driver
		try {
			Class.forName(driver);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		this.url = url;
		this.user = user;
		this.password = pwd;
		this.driverClass = driver;
		this.connectionProperties = new Properties();
		this.connectionProperties.setProperty("user", user);
		this.connectionProperties.setProperty("password", pwd);
		this.connectionProperties.setProperty("driver", driver);
	}

	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	public String getDriverClass() {
		return driverClass;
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
