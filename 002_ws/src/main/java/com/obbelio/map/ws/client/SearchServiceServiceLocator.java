/*
 * Creates SOAP client stubs for the remote SearchService, on top of the Axis client Service class.
 * The locator keeps a changeable endpoint address and a port name. getSearchService() turns the
 * address into a URL and passes it to getSearchService(URL), which builds a
 * SearchServiceSoapBindingStub tied to this locator and sets its port name. The generic getPort,
 * getPorts and setEndpointAddress methods send lookups by port name or interface to the same stub
 * and address. Each stub takes the address and name current when it is built, so set them first.
 */
package com.obbelio.map.ws.client;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.EngineConfiguration;
import org.apache.axis.client.Service;

public class SearchServiceServiceLocator extends Service implements SearchServiceService {

    public SearchServiceServiceLocator() {
    }


    public SearchServiceServiceLocator(EngineConfiguration config) {
        super(config);
    }

    /**
     * The endpoint address field keeps its built-in default here; only the superclass receives the
     * WSDL location.
     */
    public SearchServiceServiceLocator(String wsdlLoc, QName sName) throws ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for SearchService
    private String SearchService_address = "http://maps.example/kms/services/SearchService";

    /**
     * The string is parsed only when a stub is requested, so a malformed value shows up later as a
     * ServiceException.
     */
    public String getSearchServiceAddress() {
        return SearchService_address;
    }

    // The WSDD service name defaults to the port name.
    private String SearchServiceWSDDServiceName = "SearchService";

    public String getSearchServiceWSDDServiceName() {
        return SearchServiceWSDDServiceName;
    }

    /**
     * The new name applies to stubs built afterwards through getSearchService(URL) and
     * getPort(Class); stubs already returned keep their old name.
     */
    public void setSearchServiceWSDDServiceName(String name) {
        SearchServiceWSDDServiceName = name;
    }

    public SearchService getSearchService() throws ServiceException {
       URL endpoint;
        try {
            endpoint = new URL(SearchService_address);
        }
        catch (MalformedURLException e) {
            // A malformed address is reported as a ServiceException that wraps the
            // MalformedURLException.
            throw new ServiceException(e);
        }
        return getSearchService(endpoint);
    }

    public SearchService getSearchService(URL portAddress) throws ServiceException {
        try {
            SearchServiceSoapBindingStub _stub = new SearchServiceSoapBindingStub(portAddress, this);
            _stub.setPortName(getSearchServiceWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            // An AxisFault from the stub constructor gives null instead of an exception, so
            // callers of either getSearchService overload must check for null.
            return null;
        }
    }

    public void setSearchServiceEndpointAddress(String address) {
        SearchService_address = address;
    }


    /**
     * Set of port names returned by getPorts; it stays null until the first call fills it.
     */
    private HashSet ports = null;

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws ServiceException {
        try {
            // This is true for SearchService or any subinterface. A null argument makes
            // isAssignableFrom throw NullPointerException, which the catch below wraps.
            if (com.obbelio.map.ws.client.SearchService.class.isAssignableFrom(serviceEndpointInterface)) {
                // Unlike getSearchService(URL), this path wraps a bad address or an AxisFault in
                // ServiceException instead of returning null.
                SearchServiceSoapBindingStub _stub = new SearchServiceSoapBindingStub(new URL(SearchService_address), this);
                _stub.setPortName(getSearchServiceWSDDServiceName());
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
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws ServiceException {
        // With no port name, the interface alone decides the result.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        String inputPortName = portName.getLocalPart();
        // Only the local part is compared. For example, a QName in any namespace with local part
        // "SearchService" and Object.class returns getSearchService(), which skips the interface
        // check and may return null.
        if ("SearchService".equals(inputPortName)) {
            return getSearchService();
        }
        else  {
            // Any other port name still needs a SearchService-compatible interface. The stub is
            // then given the caller's full QName in place of the WSDD name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://maps.example/kms/services/SearchService", "SearchServiceService");
    }

    public Iterator getPorts() {
        // The set is built once and reused afterwards, holding one port QName in the same
        // namespace as getServiceName.
        if (ports == null) {
            ports = new HashSet();
            ports.add(new javax.xml.namespace.QName("http://maps.example/kms/services/SearchService", "SearchService"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(String portName, String address) throws ServiceException {
        // The match is exact and case-sensitive. Stubs already returned keep the URL they were
        // built with.
        if ("SearchService".equals(portName)) {
            setSearchServiceEndpointAddress(address);
        }
        else
        { // Unknown Port Name
            throw new ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, String address) throws ServiceException {
        // The namespace is dropped. A null portName throws NullPointerException here.
        setEndpointAddress(portName.getLocalPart(), address);
    }
}
