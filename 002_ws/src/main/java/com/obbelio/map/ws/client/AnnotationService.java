/*
 * Declares the remote operations a client calls through a SOAP stub to add point, polyline, region
 * and circular-region features to a layer and to remove one by id; every method takes a session id
 * first and throws RemoteException on any transport or remote failure.
 */
package com.obbelio.map.ws.client;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface AnnotationService extends Remote {
    /**
     * Overloads here and below differ by one trailing String parameter, relative, or for circular
     * regions also regionType placed before relative; callers use the shorter form to leave it
     * out.
     */
    public String addPoint(String sessionId, String mapId, String layerId, double x, double y, String label, String description, String style, String relative) throws RemoteException;
    public String addPoint(String sessionId, String mapId, String layerId, double x, double y, String label, String description, String style) throws RemoteException;
    public void removeFeature(String sessionId, String layerId, String featureId) throws RemoteException;
    /**
     * Polylines and regions take their coordinates in one flat double array rather than the single
     * x and y values that points use.
     */
    public String addPolyline(String sessionId, String mapId, String layerId, double[] coordinates, String label, String description, String style) throws RemoteException;
    public String addPolyline(String sessionId, String mapId, String layerId, double[] coordinates, String label, String description, String style, String relative) throws RemoteException;
    public String addRegion(String sessionId, String mapId, String layerId, double[] coordinates, String label, String description, String style) throws RemoteException;
    public String addRegion(String sessionId, String mapId, String layerId, double[] coordinates, String label, String description, String style, String relative) throws RemoteException;
    public String addCircularRegion(String sessionId, String mapId, String layerId, double x, double y, double radius, String label, String description, String style, String relative) throws RemoteException;
    public String addCircularRegion(String sessionId, String mapId, String layerId, double x, double y, double radius, String label, String description, String style, String regionType, String relative) throws RemoteException;
}
