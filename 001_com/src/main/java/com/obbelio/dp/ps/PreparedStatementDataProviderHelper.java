package com.obbelio.dp.ps;

import com.zalberio.dp.DataProviderHelper;

import java.util.Properties;

/**
 * DataProviderHelper of a JDBC source read through prepared statements: the URL, and the
 * connection properties, which also carry the driver class.
 */
public class PreparedStatementDataProviderHelper implements DataProviderHelper {

	private Properties connectionProperties = null;
	private String url = null;

	public PreparedStatementDataProviderHelper(String url, Properties connectionProps,
			String driverClass) {
		connectionProps.setProperty("driver", driverClass);
		this.url = url;
		this.connectionProperties = connectionProps;
	}

	public Properties getConnectionProperties() {
		return connectionProperties;
	}

	public String getURL() {
		return url;
	}
}
