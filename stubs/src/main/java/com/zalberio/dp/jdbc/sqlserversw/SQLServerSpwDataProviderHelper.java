/* Stand-in for the mapping engine: the connection of a SQL Server SpatialWare layer, given as a URL or as host
   and port. */
package com.zalberio.dp.jdbc.sqlserversw;

import com.zalberio.dp.jdbc.DBDataProviderHelper;

import java.util.Properties;

public class SQLServerSpwDataProviderHelper extends DBDataProviderHelper {

    public SQLServerSpwDataProviderHelper(String url, Properties connectionProperties, String driverClassName) {
        super(url, connectionProperties, driverClassName);
    }

    public SQLServerSpwDataProviderHelper(String host, int port, String user, String password,
            String driverClassName) {
        super("jdbc:sqlserver://" + host + ":" + port, userProperties(user, password), driverClassName);
    }
}
