/*
 * Forwards each method to the inherited invoke. It passes the operation name, the class the result
 * should have (null where the method returns nothing) and the arguments in declared order, then
 * casts the returned Object to the declared type. Overloads send the same operation name and
 * differ only in how many arguments follow it.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's AnnotationService (/services/AnnotationService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class AnnotationServiceSoapBindingStub extends SoapBindingStub implements AnnotationService {

    /**
     * Endpoint and service go straight to the superclass; the stub keeps no state of its own.
     */
    public AnnotationServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    /**
     * Sends relative as the last of nine arguments.
     */
    public String addPoint(String sessionId, String mapId, String layerId, double x, double y, String label,
            String description, String style, String relative) throws RemoteException {
        return (String) invoke("addPoint", String.class, sessionId, mapId, layerId, x, y, label, description,
                style, relative);
    }

    /**
     * Same call without relative, eight arguments in all.
     */
    public String addPoint(String sessionId, String mapId, String layerId, double x, double y, String label,
            String description, String style) throws RemoteException {
        return (String) invoke("addPoint", String.class, sessionId, mapId, layerId, x, y, label, description, style);
    }

    /**
     * Nothing is returned, so null is passed as the result class.
     */
    public void removeFeature(String sessionId, String layerId, String featureId) throws RemoteException {
        invoke("removeFeature", null, sessionId, layerId, featureId);
    }

    /**
     * coordinates goes as a single double array argument, not spread into separate values.
     */
    public String addPolyline(String sessionId, String mapId, String layerId, double[] coordinates,
            String label, String description, String style) throws RemoteException {
        return (String) invoke("addPolyline", String.class, sessionId, mapId, layerId, coordinates, label,
                description, style);
    }

    public String addPolyline(String sessionId, String mapId, String layerId, double[] coordinates,
            String label, String description, String style, String relative) throws RemoteException {
        return (String) invoke("addPolyline", String.class, sessionId, mapId, layerId, coordinates, label,
                description, style, relative);
    }

    public String addRegion(String sessionId, String mapId, String layerId, double[] coordinates,
            String label, String description, String style) throws RemoteException {
        return (String) invoke("addRegion", String.class, sessionId, mapId, layerId, coordinates, label,
                description, style);
    }

    public String addRegion(String sessionId, String mapId, String layerId, double[] coordinates,
            String label, String description, String style, String relative) throws RemoteException {
        return (String) invoke("addRegion", String.class, sessionId, mapId, layerId, coordinates, label,
                description, style, relative);
    }

    /**
     * The circle is given by x, y and radius before label, description and style.
     */
    public String addCircularRegion(String sessionId, String mapId, String layerId, double x, double y,
            double radius, String label, String description, String style,
            String relative) throws RemoteException {
        return (String) invoke("addCircularRegion", String.class, sessionId, mapId, layerId, x, y, radius,
                label, description, style, relative);
    }

    /**
     * regionType sits between style and relative, so it moves relative one place right compared
     * with the other overload.
     */
    public String addCircularRegion(String sessionId, String mapId, String layerId, double x, double y,
            double radius, String label, String description, String style, String regionType,
            String relative) throws RemoteException {
        return (String) invoke("addCircularRegion", String.class, sessionId, mapId, layerId, x, y, radius,
                label, description, style, regionType, relative);
    }
}
