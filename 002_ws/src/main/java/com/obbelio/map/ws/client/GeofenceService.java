/*
 * Declares remote calls to add, remove, clear and label geofences within a session; both
 * addGeofence overloads take a lon and lat point with a range, and the longer one adds an
 * initialState string before style.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface GeofenceService extends Remote {
    public void removeAll(String sessionId) throws RemoteException;
    public void setLabelProperties(String sessionId, String setLabelPropertiesArgs) throws RemoteException;
    public void removeGeofence(String sessionId, String geofenceId) throws RemoteException;
    public String addGeofence(String sessionId, String mapId, double lon, double lat, double range, String label, String annotation, String style, String relative) throws RemoteException;
    public String addGeofence(String sessionId, String mapId, double lon, double lat, double range, String label, String annotation, String initialState, String style, String relative) throws RemoteException;
}
