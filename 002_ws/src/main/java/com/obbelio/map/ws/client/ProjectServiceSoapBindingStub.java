package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's ProjectService (/services/ProjectService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class ProjectServiceSoapBindingStub extends SoapBindingStub implements ProjectService {

    public ProjectServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public String getProjectList(String sessId, String proj) throws RemoteException {
        return (String) invoke("getProjectList", String.class, sessId, proj);
    }

    public String getToolList(String sessId) throws RemoteException {
        return (String) invoke("getToolList", String.class, sessId);
    }
}
