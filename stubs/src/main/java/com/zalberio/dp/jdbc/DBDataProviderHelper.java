/* Stand-in for the mapping engine: the JDBC connection (URL, properties, driver class) of a database layer; its
   provider is a DBDataProvider. */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.DataProviderHelper;

import java.io.Serializable;
import java.util.Properties;

public class DBDataProviderHelper implements DataProviderHelper, Serializable {

    private final String url;
    private final Properties connectionProperties;
    private final String driverClassName;

    public DBDataProviderHelper(String url, Properties connectionProperties, String driverClassName) {
        this.url = url;
        this.connectionProperties = connectionProperties != null ? connectionProperties : new Properties();
        this.driverClassName = driverClassName;
    }

    /** Connection properties holding the user and password, when given. */
    protected static Properties userProperties(String user, String password) {
        Properties p = new Properties();
        if (user != null) {
            p.setProperty("user", user);
        }
        if (password != null) {
            p.setProperty("password", password);
        }
        return p;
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
