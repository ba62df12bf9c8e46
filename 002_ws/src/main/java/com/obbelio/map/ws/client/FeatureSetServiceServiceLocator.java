/*
 * Supplies Axis SOAP stubs for FeatureSetService. The endpoint address and WSDD service name are
 * plain mutable fields read whenever a stub is requested; each request creates a new stub for the
 * current URL and names its port after the WSDD name. Changes made through the setters therefore
 * affect only stubs obtained later. Both JAX-RPC getPort forms route to the same construction, and
 * getServiceName and getPorts expose fixed qualified names.
 */
package com.obbelio.map.ws.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;
import org.apache.axis.client.Stub;

public class FeatureSetServiceServiceLocator extends Service implements FeatureSetServiceService {

    public FeatureSetServiceServiceLocator() {
    }


    public FeatureSetServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    /**
     * The WSDL location and service name only reach the Axis superclass; stubs built here still
     * take their address from the address field, not from the WSDL.
     */
    public FeatureSetServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for FeatureSetService
    private String FeatureSetService_address = "http://mapserver.example/services/FeatureSetService";

    public String getFeatureSetServiceAddress() {
        return FeatureSetService_address;
    }

    // The WSDD service name defaults to the port name.
    private String FeatureSetServiceWSDDServiceName = "FeatureSetService";

    public String getFeatureSetServiceWSDDServiceName() {
        return FeatureSetServiceWSDDServiceName;
    }

    public void setFeatureSetServiceWSDDServiceName(String name) {
        FeatureSetServiceWSDDServiceName = name;
    }

    /**
     * Parses the address on every call, so an address changed since the last call is picked up; a
     * malformed one raises ServiceException.
     */
    public FeatureSetService getFeatureSetService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(FeatureSetService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getFeatureSetService(endpoint);
    }

    /**
     * Returns null when the stub constructor throws AxisFault, unlike getPort, which reports every
     * failure as ServiceException.
     */
    public FeatureSetService getFeatureSetService(URL portAddress) throws ServiceException {
        try {
            FeatureSetServiceSoapBindingStub _stub = new FeatureSetServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getFeatureSetServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setFeatureSetServiceEndpointAddress(String address) {
        FeatureSetService_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // Passing FeatureSetService or a subinterface passes this test; passing null causes a
            // NullPointerException inside isAssignableFrom, caught and rethrown as
            // ServiceException.
            if (com.obbelio.map.ws.client.FeatureSetService.class.isAssignableFrom(serviceEndpointInterface)) {
                FeatureSetServiceSoapBindingStub _stub = new FeatureSetServiceSoapBindingStub(new URL(FeatureSetService_address), this);
                _stub.setPortName(getFeatureSetServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
        // Reached for any non-null interface unrelated to FeatureSetService.
        throw new ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // The namespace of portName is ignored. A local part equal to the service port name
        // returns getFeatureSetService, ignoring serviceEndpointInterface; other names get the
        // stub for that interface with its port name overwritten by portName.
        if ("FeatureSetService".equals(inputPortName)) {
            return getFeatureSetService();
        }
        else  {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        // A new QName is built on each call rather than cached.
        return new QName("http://mapserver.example/services/FeatureSetService", "FeatureSetServiceService");
    }

    private HashSet ports = null;

    public Iterator getPorts() {
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://mapserver.example/services/FeatureSetService", "FeatureSetService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

// Unknown or differently cased names throw, and nothing is stored.
if ("FeatureSetService".equals(portName)) {
    setFeatureSetServiceEndpointAddress(address);
        }
        else
{
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Delegates on the local part alone, so the namespace is not checked; a null QName throws
        // NullPointerException before delegation.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
