/*
 * Declares remote calls that browse a schema, read a table's column values and definitions, and
 * add data for a session, each throwing RemoteException.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GeobaseService extends Remote {
    public String browse(String schemaName) throws RemoteException;
    public String[] getColumnValues(String tableWSCId, String columnName, int nbValues) throws RemoteException;
    public String getColumnDefinitions(String tableWSCId) throws RemoteException;
    public String addData(String sessionId, String type, String schema, String table, String geometry, String uniqueColumnName) throws RemoteException;
}
