/*
 * Client side of the map-session operations: the two getSessionId overloads answer a String, and
 * the other five methods send one session id string. Every method hands its operation name, return
 * type and arguments to the base class's invoke, which builds a new Call for each request.
 */
package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's MappingSessionService (/services/MappingSessionService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class MappingSessionServiceSoapBindingStub extends SoapBindingStub implements MappingSessionService {

    public MappingSessionServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public String getSessionId() throws RemoteException {
        return (String) invoke("getSessionId", String.class);
    }

    /**
     * Uses the same operation name as the no-argument overload; only the one argument in the
     * request sets the two apart.
     */
    public String getSessionId(String sessionType) throws RemoteException {
        return (String) invoke("getSessionId", String.class, sessionType);
    }

    public void releaseMapSession(String sessId) throws RemoteException {
        invoke("releaseMapSession", null, sessId);
    }

    public String createMapInstanceKey(String sessId) throws RemoteException {
        return (String) invoke("createMapInstanceKey", String.class, sessId);
    }

    public void keepMapSessionAlive(String sessId) throws RemoteException {
        invoke("keepMapSessionAlive", null, sessId);
    }

    public boolean isMapSessionAlive(String sessId) throws RemoteException {
        // A null answer makes the unboxing to boolean throw NullPointerException.
        return (Boolean) invoke("isMapSessionAlive", Boolean.class, sessId);
    }

    public boolean isMapSessionUpToDate(String sessId) throws RemoteException {
        return (Boolean) invoke("isMapSessionUpToDate", Boolean.class, sessId);
    }
}
