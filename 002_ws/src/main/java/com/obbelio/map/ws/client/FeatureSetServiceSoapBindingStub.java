/*
 * Forwards each method to the inherited invoke with the operation name, the expected result class
 * and the arguments in order. int results are cast to Integer and then unboxed, so a null answer
 * would end in a NullPointerException.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's FeatureSetService (/services/FeatureSetService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class FeatureSetServiceSoapBindingStub extends SoapBindingStub implements FeatureSetService {

    public FeatureSetServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    /**
     * Nothing is returned, so null is passed as the result class.
     */
    public void setSelection(String sessionId, String layerId, String regionId, boolean hide) throws RemoteException {
        invoke("setSelection", null, sessionId, layerId, regionId, hide);
    }

    public void removeSelection(String sessionId) throws RemoteException {
        invoke("removeSelection", null, sessionId);
    }

    public String getSelection(String sessionId, boolean dataTableFormat) throws RemoteException {
        return (String) invoke("getSelection", String.class, sessionId, dataTableFormat);
    }

    /**
     * Three overloads share this operation name. Two take the region as an int array, with or
     * without selectionType. The third takes a double array and puts coordSys before hide.
     */
    public int setSelectionWithRegion(String sessionId, String layerId, int[] region, boolean hide,
            int selectionType) throws RemoteException {
        return (Integer) invoke("setSelectionWithRegion", Integer.class, sessionId, layerId, region, hide,
                selectionType);
    }

    public int setSelectionWithRegion(String sessionId, String layerId, int[] region,
            boolean hide) throws RemoteException {
        return (Integer) invoke("setSelectionWithRegion", Integer.class, sessionId, layerId, region, hide);
    }

    public int setSelectionWithRegion(String sessionId, String layerId, double[] region, String coordSys,
            boolean hide) throws RemoteException {
        return (Integer) invoke("setSelectionWithRegion", Integer.class, sessionId, layerId, region, coordSys, hide);
    }

    public int getSelectionSize(String sessionId) throws RemoteException {
        return (Integer) invoke("getSelectionSize", Integer.class, sessionId);
    }

    public void addSelectionAsLayer(String sessionId, String layerId) throws RemoteException {
        invoke("addSelectionAsLayer", null, sessionId, layerId);
    }

    /**
     * featureIds and lines go as two separate arrays in that order, followed by hide; the answer
     * is cast to String.
     */
    public String setSelections(String sessionId, String layerId, String[] featureIds, String[] lines,
            boolean hide) throws RemoteException {
        return (String) invoke("setSelections", String.class, sessionId, layerId, featureIds, lines, hide);
    }
}
