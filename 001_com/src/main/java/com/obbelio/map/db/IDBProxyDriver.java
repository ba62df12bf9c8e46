package com.obbelio.map.db;

/**
 * Wraps the InstantDB driver the same way as the JDBC-ODBC driver: its connections ignore a
 * refused setAutoCommit, and its result sets answer column reads by name or index, in any order
 * and more than once.
 */
public class IDBProxyDriver extends ProxyDriver {
}
