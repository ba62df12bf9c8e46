/* Stand-in for the mapping engine: the kind of Oracle JDBC driver named in a connection URL. */
package com.zalberio.dp.jdbc;

public enum DriverType {
    thin
}
