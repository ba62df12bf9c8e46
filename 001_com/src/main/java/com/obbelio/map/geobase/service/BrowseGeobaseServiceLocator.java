/*
 * Client-side locator that builds SOAP proxies for the browse service. The default endpoint comes
 * from a fixed address field, and a caller can also supply another URL. Each proxy is a new
 * BrowseGeobaseSoapBindingStub tied to this service, with its port name set from the mutable WSDD
 * service name. The getPort methods let generic JAX-RPC code ask for the same proxy by interface
 * or by port name. getPorts reports the single port this service knows.
 */
package com.obbelio.map.geobase.service;

public class BrowseGeobaseServiceLocator extends org.apache.axis.client.Service implements com.obbelio.map.geobase.service.BrowseGeobaseService {

    // Use to get a proxy class for browseGeobase
    private final java.lang.String browseGeobase_address = "http://localhost:8084/pushnsee40-devuser/services/browseGeobase";

    public java.lang.String getbrowseGeobaseAddress() {
        return browseGeobase_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String browseGeobaseWSDDServiceName = "browseGeobase";

    public java.lang.String getbrowseGeobaseWSDDServiceName() {
        return browseGeobaseWSDDServiceName;
    }

    public void setbrowseGeobaseWSDDServiceName(java.lang.String name) {
        browseGeobaseWSDDServiceName = name;
    }

    /**
     * Parses the built-in address and delegates. A malformed address surfaces as a
     * ServiceException.
     */
    public com.obbelio.map.geobase.service.BrowseGeobase getbrowseGeobase() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(browseGeobase_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getbrowseGeobase(endpoint);
    }

    /**
     * Returns null, not an exception, when creating the stub raises an AxisFault, so callers of
     * this overload must check for null.
     */
    public com.obbelio.map.geobase.service.BrowseGeobase getbrowseGeobase(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            com.obbelio.map.geobase.service.BrowseGeobaseSoapBindingStub _stub = new com.obbelio.map.geobase.service.BrowseGeobaseSoapBindingStub(portAddress, this);
            _stub.setPortName(getbrowseGeobaseWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // Any interface that BrowseGeobase can be assigned to gets a stub for the default
            // address. Any error while building it is wrapped in a ServiceException.
            if (com.obbelio.map.geobase.service.BrowseGeobase.class.isAssignableFrom(serviceEndpointInterface)) {
                com.obbelio.map.geobase.service.BrowseGeobaseSoapBindingStub _stub = new com.obbelio.map.geobase.service.BrowseGeobaseSoapBindingStub(new java.net.URL(browseGeobase_address), this);
                _stub.setPortName(getbrowseGeobaseWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface alone. The name "browseGeobase" maps
        // to the default-address proxy.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        if ("browseGeobase".equals(inputPortName)) {
            return getbrowseGeobase();
        }
        else  {
            // For any other port name, the proxy is chosen by interface and then given the
            // requested port name.
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://com.obbelio.map.geobase.service", "BrowseGeobaseService");
    }

    private java.util.HashSet ports = null;

    /**
     * The port set is built on the first call and then reused, and it only ever holds the
     * "browseGeobase" name.
     */
    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("browseGeobase"));
        }
        return ports.iterator();
    }

}
