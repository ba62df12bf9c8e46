/*
 * Creates Axis stubs for MapService. Every request constructs a fresh MapServiceSoapBindingStub
 * for a URL and sets its port name from the WSDD name field. The address and port name live in
 * settable fields that are read only when a stub is made, so changing them leaves existing stubs
 * untouched. The getPort forms map an interface class or a port QName onto the same stub type.
 * getServiceName and getPorts return fixed names for a service with one port.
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

public class MapServiceServiceLocator extends Service implements MapServiceService {
    /**
     * Default endpoint. It is overwritten through setMapServiceEndpointAddress or
     * setEndpointAddress and turned into a URL on each stub creation.
     */
    private String MapService_address = "http://mapserver.example/kms/services/MapService";
    private String MapServiceWSDDServiceName = "MapService";
    /**
     * Filled lazily by getPorts and kept for later calls.
     */
    private HashSet ports = null;
    /**
     * MapService class cache, resolved by name the first time getPort(Class) runs.
     */
    static Class mapServiceClass;

    public MapServiceServiceLocator() {
    }

    public MapServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public MapServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    public String getMapServiceAddress() {
        return this.MapService_address;
    }

    public String getMapServiceWSDDServiceName() {
        return this.MapServiceWSDDServiceName;
    }

    public void setMapServiceWSDDServiceName(String name) {
        this.MapServiceWSDDServiceName = name;
    }

    @Override // com.obbelio.map.ws.client.MapServiceService
    public MapService getMapService() throws ServiceException {
        try {
            return getMapService(new URL(this.MapService_address));
        } catch (MalformedURLException e) {
            // A bad stored address is wrapped as a ServiceException.
            throw new ServiceException(e);
        }
    }

    @Override // com.obbelio.map.ws.client.MapServiceService
    public MapService getMapService(URL portAddress) throws ServiceException {
        try {
            MapServiceSoapBindingStub _stub = new MapServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getMapServiceWSDDServiceName());
            return _stub;
        } catch (AxisFault e) {
            // A constructor failure is reported as a null return, so both getMapService forms can
            // hand back null.
            return null;
        }
    }

    public void setMapServiceEndpointAddress(String address) {
        this.MapService_address = address;
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
        // Matches MapService or any subtype. A null interface makes isAssignableFrom throw, and
        // the catch below wraps that in a ServiceException.
        if ((mapServiceClass == null ? (mapServiceClass = mapServiceClass("com.obbelio.map.ws.client.MapService")) : mapServiceClass).isAssignableFrom(serviceEndpointInterface)) {
            MapServiceSoapBindingStub _stub = new MapServiceSoapBindingStub(new URL(this.MapService_address), this);
            _stub.setPortName(getMapServiceWSDDServiceName());
            return _stub;
        }
        } catch (Throwable t) {
            // Every throwable from the lookup, URL parse or stub constructor is rethrown as a
            // ServiceException.
            throw new ServiceException(t);
        }
        throw new ServiceException(new StringBuffer().append("There is no stub implementation for the interface:  ").append(serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()).toString());
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("MapService".equals(inputPortName)) {
            // The namespace is ignored here. Any QName whose local part is MapService goes through
            // getMapService and may yield null.
            return getMapService();
        }
        // Other names get a stub for the interface, and then its port name is replaced with the
        // whole QName.
        Remote _stub = getPort(serviceEndpointInterface);
        ((Stub) _stub).setPortName(portName);
        return _stub;
    }

    @Override // javax.xml.rpc.Service
    public QName getServiceName() {
        return new QName("http://mapserver.example/kms/services/MapService", "MapServiceService");
    }

    @Override // javax.xml.rpc.Service
    public Iterator getPorts() {
        if (this.ports == null) {
            this.ports = new HashSet();
            this.ports.add(new QName("http://mapserver.example/kms/services/MapService", "MapService"));
        }
        return this.ports.iterator();
    }

    public void setEndpointAddress(String portName, String address) throws ServiceException {
        if ("MapService".equals(portName)) {
            setMapServiceEndpointAddress(address);
            return;
        }
        throw new ServiceException(new StringBuffer().append(" Cannot set Endpoint Address for Unknown Port").append(portName).toString());
    }

    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Passes on only the local part, so a null QName throws NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }

    // Loads the named class, turning a missing class into a NoClassDefFoundError
    static Class mapServiceClass(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
