/*
 * Forwards each method to the inherited invoke. Operations that return nothing pass null as the
 * result class, and addGeofence casts its answer to String.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's GeofenceService (/services/GeofenceService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class GeofenceServiceSoapBindingStub extends SoapBindingStub implements GeofenceService {

    public GeofenceServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public void removeAll(String sessionId) throws RemoteException {
        invoke("removeAll", null, sessionId);
    }

    public void setLabelProperties(String sessionId, String setLabelPropertiesArgs) throws RemoteException {
        invoke("setLabelProperties", null, sessionId, setLabelPropertiesArgs);
    }

    public void removeGeofence(String sessionId, String geofenceId) throws RemoteException {
        invoke("removeGeofence", null, sessionId, geofenceId);
    }

    /**
     * lon, lat and range come before label and annotation; relative is last.
     */
    public String addGeofence(String sessionId, String mapId, double lon, double lat, double range,
            String label, String annotation, String style, String relative) throws RemoteException {
        return (String) invoke("addGeofence", String.class, sessionId, mapId, lon, lat, range, label,
                annotation, style, relative);
    }

    /**
     * initialState is inserted between annotation and style, which moves style and relative one
     * place right compared with the other overload.
     */
    public String addGeofence(String sessionId, String mapId, double lon, double lat, double range,
            String label, String annotation, String initialState, String style,
            String relative) throws RemoteException {
        return (String) invoke("addGeofence", String.class, sessionId, mapId, lon, lat, range, label,
                annotation, initialState, style, relative);
    }
}
