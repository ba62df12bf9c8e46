/* Stand-in for the mapping engine: the connection of a layer whose points are read from x and y columns. */
package com.zalberio.dp.jdbc.xy;

import com.zalberio.dp.jdbc.DBDataProviderHelper;

import java.util.Properties;

public class XYDataProviderHelper extends DBDataProviderHelper {

    public XYDataProviderHelper(String url, Properties connectionProperties, String driverClassName) {
        super(url, connectionProperties, driverClassName);
    }
}
