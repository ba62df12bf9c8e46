package com.obbelio.dp.postgis.util;

import com.zalberio.dp.conn.ConnectionFactory;

import java.sql.Connection;
import java.util.Properties;

/**
 * Opens the JDBC connections of one data provider: each call gives a new connection to the URL
 * with the given properties, which the caller closes. "jdbc:mipool:" URLs name a pooled
 * connection of the ConnectionFactory.
 */
public class ConnectionBuilder {

	private Properties connectionProps;
	private String url;

	public ConnectionBuilder(Properties connectionProps, String url) {
		this.connectionProps = connectionProps;
		this.url = url;
	}

	public Connection getConnection() throws Exception {
		return ConnectionFactory.getConnection(url, connectionProps);
	}
}
