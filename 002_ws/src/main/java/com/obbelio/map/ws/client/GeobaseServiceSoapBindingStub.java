/*
 * Forwards each method to the inherited invoke with the operation name, the expected result class
 * and the arguments in order, then casts the returned Object. The constructor only hands endpoint
 * and service to the superclass.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's GeobaseService (/services/GeobaseService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class GeobaseServiceSoapBindingStub extends SoapBindingStub implements GeobaseService {

    public GeobaseServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public String browse(String schemaName) throws RemoteException {
        return (String) invoke("browse", String.class, schemaName);
    }

    /**
     * Expects a String array back; nbValues is sent as an int after the table and column.
     */
    public String[] getColumnValues(String tableWSCId, String columnName, int nbValues) throws RemoteException {
        return (String[]) invoke("getColumnValues", String[].class, tableWSCId, columnName, nbValues);
    }

    public String getColumnDefinitions(String tableWSCId) throws RemoteException {
        return (String) invoke("getColumnDefinitions", String.class, tableWSCId);
    }

    public String addData(String sessionId, String type, String schema, String table, String geometry,
            String uniqueColumnName) throws RemoteException {
        return (String) invoke("addData", String.class, sessionId, type, schema, table, geometry, uniqueColumnName);
    }
}
