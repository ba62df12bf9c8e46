/* Stand-in for the mapping engine: the connection (URL, properties, driver class) of a JDBCDataProvider. */
package com.zalberio.dp.databinding;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;
import java.util.Properties;

public class JDBCDataProviderHelper implements DataProviderHelper, Serializable {

    private final String url;
    private final Properties connectionProperties;
    private final String driverClassName;

    public JDBCDataProviderHelper(String url, Properties connectionProperties, String driverClassName) {
        this.url = url;
        this.connectionProperties = connectionProperties;
        this.driverClassName = driverClassName;
    }

    public String getUrl() {
        return url;
    }

    public Properties getConnectionProperties() {
        return connectionProperties;
    }

    public String getDriverClassName() {
        return driverClassName;
    }
}
