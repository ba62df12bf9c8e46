package com.obbelio.map.ws.client;

import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.rpc.Service;

import org.apache.axis.AxisFault;

/**
 * Axis client of the server's SystemService (/services/SystemService): each method calls the
 * operation of the same name with its arguments in order.
 */
public class SystemServiceSoapBindingStub extends SoapBindingStub implements SystemService {

    public SystemServiceSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        super(endpointURL, service);
    }

    public String getCoordSysSRSName(String coordSys) throws RemoteException {
        return (String) invoke("getCoordSysSRSName", String.class, coordSys);
    }

    public String stringEncode(String value) throws RemoteException {
        return (String) invoke("stringEncode", String.class, value);
    }
}
