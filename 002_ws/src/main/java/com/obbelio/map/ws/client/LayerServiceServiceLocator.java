/*
 * Builds Axis SOAP stubs for LayerService. Each request creates a new LayerServiceSoapBindingStub
 * aimed at a URL and tags it with the WSDD port name. The endpoint address and port name are
 * mutable fields that are read only when a stub is created, so setter calls change only stubs
 * built afterwards. getPort resolves a requested interface or port QName to the same kind of stub,
 * while getServiceName and getPorts report fixed names for the service and its single port.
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

public class LayerServiceServiceLocator extends Service implements LayerServiceService {
    /**
     * Default endpoint. It is replaced by setLayerServiceEndpointAddress or setEndpointAddress and
     * is parsed into a URL each time a stub is built.
     */
    private String LayerService_address = "http://mapserver.example/kms/services/LayerService";
    private String LayerServiceWSDDServiceName = "LayerService";
    /**
     * Created on the first getPorts call and reused on every later call.
     */
    private HashSet ports = null;
    /**
     * Cached LayerService class, looked up by name on the first getPort(Class) call.
     */
    static Class layerServiceClass;

    public LayerServiceServiceLocator() {
    }

    public LayerServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    public LayerServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    public String getLayerServiceAddress() {
        return this.LayerService_address;
    }

    public String getLayerServiceWSDDServiceName() {
        return this.LayerServiceWSDDServiceName;
    }

    public void setLayerServiceWSDDServiceName(String name) {
        this.LayerServiceWSDDServiceName = name;
    }

    @Override // com.obbelio.map.ws.client.LayerServiceService
    public LayerService getLayerService() throws ServiceException {
        try {
            // A malformed stored address surfaces here as a ServiceException rather than as a
            // MalformedURLException.
            return getLayerService(new URL(this.LayerService_address));
        } catch (MalformedURLException e) {
            throw new ServiceException(e);
        }
    }

    @Override // com.obbelio.map.ws.client.LayerServiceService
    public LayerService getLayerService(URL portAddress) throws ServiceException {
        try {
            LayerServiceSoapBindingStub _stub = new LayerServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getLayerServiceWSDDServiceName());
            return _stub;
        } catch (AxisFault e) {
            // An AxisFault from the stub constructor yields null, not an exception, so callers of
            // either getLayerService form must check for null.
            return null;
        }
    }

    public void setLayerServiceEndpointAddress(String address) {
        this.LayerService_address = address;
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
        // isAssignableFrom accepts LayerService itself or any subtype. A null argument makes it
        // throw inside this try, so the caller receives a ServiceException.
        if ((layerServiceClass == null ? (layerServiceClass = layerServiceClass("com.obbelio.map.ws.client.LayerService")) : layerServiceClass).isAssignableFrom(serviceEndpointInterface)) {
            LayerServiceSoapBindingStub _stub = new LayerServiceSoapBindingStub(new URL(this.LayerService_address), this);
            _stub.setPortName(getLayerServiceWSDDServiceName());
            return _stub;
        }
        } catch (Throwable t) {
            // Any throwable here becomes a ServiceException, including a malformed address or a
            // stub constructor fault. This differs from getLayerService, which returns null on a
            // fault.
            throw new ServiceException(t);
        }
        // Reached only when the requested interface is not assignable to LayerService.
        throw new ServiceException(new StringBuffer().append("There is no stub implementation for the interface:  ").append(serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()).toString());
    }

    @Override // javax.xml.rpc.Service
    public Remote getPort(QName portName, Class serviceEndpointInterface) throws ServiceException {
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        if ("LayerService".equals(inputPortName)) {
            // Only the local part is compared, so a QName with any namespace and the local part
            // LayerService takes this path. Like getLayerService, this path can return null.
            return getLayerService();
        }
        // For any other port name, a stub is first built from the interface and then renamed to
        // the full QName. If getPort throws, the renaming never happens.
        Remote _stub = getPort(serviceEndpointInterface);
        ((Stub) _stub).setPortName(portName);
        return _stub;
    }

    @Override // javax.xml.rpc.Service
    public QName getServiceName() {
        return new QName("http://mapserver.example/kms/services/LayerService", "LayerServiceService");
    }

    @Override // javax.xml.rpc.Service
    public Iterator getPorts() {
        if (this.ports == null) {
            this.ports = new HashSet();
            this.ports.add(new QName("http://mapserver.example/kms/services/LayerService", "LayerService"));
        }
        return this.ports.iterator();
    }

    public void setEndpointAddress(String portName, String address) throws ServiceException {
        if ("LayerService".equals(portName)) {
            setLayerServiceEndpointAddress(address);
            return;
        }
        throw new ServiceException(new StringBuffer().append(" Cannot set Endpoint Address for Unknown Port").append(portName).toString());
    }

    public void setEndpointAddress(QName portName, String address) throws ServiceException {
        // The namespace is dropped here, and a null portName throws NullPointerException from
        // getLocalPart.
        setEndpointAddress(portName.getLocalPart(), address);
    }

    // Loads the named class, turning a missing class into a NoClassDefFoundError
    static Class layerServiceClass(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
