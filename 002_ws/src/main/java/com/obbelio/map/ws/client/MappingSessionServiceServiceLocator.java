/*
 * Produces Axis SOAP stubs for MappingSessionService. Each call constructs a new
 * MappingSessionServiceSoapBindingStub for a URL and gives it the current WSDD port name. The
 * address and port name are plain fields that are consulted only at stub creation, so updating
 * them affects only stubs made later. getPort turns a requested interface or port QName into the
 * same stub type. getServiceName and getPorts expose a fixed service name and a one-element port
 * set.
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

public class MappingSessionServiceServiceLocator extends Service implements MappingSessionServiceService {
    /**
     * Default endpoint. It can be changed through setMappingSessionServiceEndpointAddress or
     * setEndpointAddress and is parsed into a URL on every stub creation.
     */
    private String MappingSessionService_address = "http://mapserver.example/kms/services/MappingSessionService";
    private String MappingSessionServiceWSDDServiceName = "MappingSessionService";
    /**
     * Stays null until the first getPorts call and is reused after that.
     */
    private HashSet ports = null;
    /**
     * Holds the MappingSessionService class once getPort(Class) has loaded it by name.
     */
    static Class mappingSessionServiceClass;

    public MappingSessionServiceServiceLocator() {
    }

    public MappingSessionServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public MappingSessionServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    public String getMappingSessionServiceAddress() {
        return this.MappingSessionService_address;
    }

    public String getMappingSessionServiceWSDDServiceName() {
        return this.MappingSessionServiceWSDDServiceName;
    }

    public void setMappingSessionServiceWSDDServiceName(String name) {
        this.MappingSessionServiceWSDDServiceName = name;
    }

    @Override // com.obbelio.map.ws.client.MappingSessionServiceService
    public MappingSessionService getMappingSessionService() throws ServiceException {
        try {
            return getMappingSessionService(new URL(this.MappingSessionService_address));
        } catch (MalformedURLException e) {
            // An unparseable stored address is converted to a ServiceException here.
            throw new ServiceException(e);
        }
    }

    @Override // com.obbelio.map.ws.client.MappingSessionServiceService
    public MappingSessionService getMappingSessionService(URL portAddress) throws ServiceException {
        try {
            MappingSessionServiceSoapBindingStub _stub = new MappingSessionServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getMappingSessionServiceWSDDServiceName());
            return _stub;
        } catch (AxisFault e) {
            // An AxisFault while building the stub gives a null result instead of an exception, so
            // both getMappingSessionService forms need a null check by their callers.
            return null;
        }
    }

    public void setMappingSessionServiceEndpointAddress(String address) {
        this.MappingSessionService_address = address;
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
        // Accepts MappingSessionService or any subtype of it. Passing a null class makes
        // isAssignableFrom throw inside this try, and the caller sees a ServiceException.
        if ((mappingSessionServiceClass == null ? (mappingSessionServiceClass = mappingSessionServiceClass("com.obbelio.map.ws.client.MappingSessionService")) : mappingSessionServiceClass).isAssignableFrom(serviceEndpointInterface)) {
            MappingSessionServiceSoapBindingStub _stub = new MappingSessionServiceSoapBindingStub(new URL(this.MappingSessionService_address), this);
            _stub.setPortName(getMappingSessionServiceWSDDServiceName());
            return _stub;
        }
        } catch (Throwable t) {
            // Here any failure, whether a bad address, a class lookup or a stub fault, is turned
            // into a ServiceException rather than a null return.
            throw new ServiceException(t);
        }
        // Thrown only when the requested interface is not assignable to MappingSessionService.
        throw new ServiceException(new StringBuffer().append("There is no stub implementation for the interface:  ").append(serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()).toString());
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("MappingSessionService".equals(inputPortName)) {
            // The comparison uses the local part only, so the namespace of the QName plays no
            // role, and this path can return null like getMappingSessionService.
            return getMappingSessionService();
        }
        // Any other port name first gets a stub from getPort(Class), which then takes on the full
        // QName as its port name. If getPort throws, the renaming is skipped.
        Remote _stub = getPort(serviceEndpointInterface);
        ((Stub) _stub).setPortName(portName);
        return _stub;
    }

    @Override // javax.xml.rpc.Service
    public QName getServiceName() {
        return new QName("http://mapserver.example/kms/services/MappingSessionService", "MappingSessionServiceService");
    }

    @Override // javax.xml.rpc.Service
    public Iterator getPorts() {
        if (this.ports == null) {
            this.ports = new HashSet();
            this.ports.add(new QName("http://mapserver.example/kms/services/MappingSessionService", "MappingSessionService"));
        }
        return this.ports.iterator();
    }

    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // Only this exact port name is accepted. Any other name, including null, raises a
        // ServiceException.
        if ("MappingSessionService".equals(portName)) {
            setMappingSessionServiceEndpointAddress(address);
            return;
        }
        throw new ServiceException(new StringBuffer().append(" Cannot set Endpoint Address for Unknown Port").append(portName).toString());
    }

    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // Only the local part is forwarded, and a null QName throws NullPointerException.
        setEndpointAddress(portName.getLocalPart(), address);
    }

    // Loads the named class, turning a missing class into a NoClassDefFoundError
    static Class mappingSessionServiceClass(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
