/*
 * Produces Axis SOAP stubs for GeobaseService from two mutable fields, the endpoint address and
 * the WSDD service name, read each time a stub is asked for. Every request constructs a separate
 * stub bound to the URL current at that moment and labelled with the WSDD name as port name;
 * earlier stubs are unaffected by later setter calls. The generic getPort lookups share this
 * construction, and getServiceName and getPorts return fixed qualified names.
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

public class GeobaseServiceServiceLocator extends Service implements GeobaseServiceService {

    public GeobaseServiceServiceLocator() {
    }


    /**
     * Passes an Axis engine configuration to the superclass; the endpoint address and WSDD name
     * still start from their field initializers.
     */
    public GeobaseServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public GeobaseServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for GeobaseService
    private String GeobaseService_address = "http://mapserver.example/services/GeobaseService";

    public String getGeobaseServiceAddress() {
        return GeobaseService_address;
    }

    // The WSDD service name defaults to the port name.
    private String GeobaseServiceWSDDServiceName = "GeobaseService";

    public String getGeobaseServiceWSDDServiceName() {
        return GeobaseServiceWSDDServiceName;
    }

    public void setGeobaseServiceWSDDServiceName(String name) {
        GeobaseServiceWSDDServiceName = name;
    }

    /**
     * Converts the stored address to a URL first, wrapping MalformedURLException in
     * ServiceException, then delegates to the URL overload.
     */
    public GeobaseService getGeobaseService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(GeobaseService_address);
        }
        catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
        return getGeobaseService(endpoint);
    }

    /**
     * The port name comes from the WSDD name field at this moment, so
     * setGeobaseServiceWSDDServiceName must be called before this to take effect; an AxisFault
     * gives null.
     */
    public GeobaseService getGeobaseService(URL portAddress) throws ServiceException {
        try {
            GeobaseServiceSoapBindingStub _stub = new GeobaseServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getGeobaseServiceWSDDServiceName());
            return _stub;
        }
        catch (AxisFault e) {
            return null;
        }
    }

    public void setGeobaseServiceEndpointAddress(String address) {
        GeobaseService_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // isAssignableFrom holds for GeobaseService and its subinterfaces; a null argument
            // throws NullPointerException there, which the Throwable catch converts to
            // ServiceException.
            if (com.obbelio.map.ws.client.GeobaseService.class.isAssignableFrom(serviceEndpointInterface)) {
                GeobaseServiceSoapBindingStub _stub = new GeobaseServiceSoapBindingStub(new URL(GeobaseService_address), this);
                _stub.setPortName(getGeobaseServiceWSDDServiceName());
                return _stub;
            }
        }
        catch (Throwable t) {
            throw new ServiceException(t);
        }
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
        // For a non-matching local part, getPort(Class) either returns a stub or throws, so the
        // stub is never null on that path, and its port name becomes the caller's QName; the
        // matching path may return null.
        if ("GeobaseService".equals(inputPortName)) {
            return getGeobaseService();
        }
        else  {
            Remote _stub = getPort(serviceEndpointInterface);
            ((Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public QName getServiceName() {
        return new QName("http://mapserver.example/services/GeobaseService", "GeobaseServiceService");
    }

    private HashSet ports = null;

    public Iterator getPorts() {
        // Created lazily on first use; afterwards the same one-element set is iterated.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new QName("http://mapserver.example/services/GeobaseService", "GeobaseService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {

// Requires an exact match with the port local name; for example "Geobase" is rejected with a
// ServiceException and the stored address stays unchanged.
if ("GeobaseService".equals(portName)) {
    setGeobaseServiceEndpointAddress(address);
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
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
