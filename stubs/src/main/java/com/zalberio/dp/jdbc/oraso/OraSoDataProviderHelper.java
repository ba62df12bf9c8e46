/* Stand-in for the mapping engine: the connection of an Oracle Spatial layer, given as a URL or as host, port,
   instance and driver type. */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.dp.jdbc.DBDataProviderHelper;
import com.zalberio.dp.jdbc.DriverType;

import java.util.Properties;

public class OraSoDataProviderHelper extends DBDataProviderHelper {

    public OraSoDataProviderHelper(String url, Properties connectionProperties, String driverClassName) {
        super(url, connectionProperties, driverClassName);
    }

    public OraSoDataProviderHelper(String host, int port, String sid, String user, String password,
            DriverType driverType, String driverClassName) {
        super("jdbc:oracle:" + driverType + ":@" + host + ":" + port + ":" + sid, userProperties(user, password),
                driverClassName);
    }

    public OraSoDataProviderHelper(String host, int port, String sid, String user, String password,
            DriverType driverType) {
        this(host, port, sid, user, password, driverType, null);
    }
}
