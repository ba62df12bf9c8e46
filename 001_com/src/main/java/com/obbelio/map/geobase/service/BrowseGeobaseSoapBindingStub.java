package com.obbelio.map.geobase.service;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Enumeration;

import javax.xml.namespace.QName;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Stub;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.JavaUtils;

/**
 * Axis client of the browseGeobase service: each method calls the RPC/encoded operation of the same
 * name, in the namespace of the locator's service; the elements travel as Axis beans of that
 * namespace.
 */
public class BrowseGeobaseSoapBindingStub extends Stub implements BrowseGeobase {

    private final String namespace;

    public BrowseGeobaseSoapBindingStub(URL endpointURL, Service service) throws AxisFault {
        this.service = service;
        this.cachedEndpoint = endpointURL;
        this.namespace = service.getServiceName().getNamespaceURI();
    }

    public MetadataElement[] getMetadata(String in0) throws RemoteException {
        return (MetadataElement[]) invoke("getMetadata", MetadataElement[].class, in0);
    }

    public BrowseElement[] browse(String in0) throws RemoteException {
        return (BrowseElement[]) invoke("browse", BrowseElement[].class, in0);
    }

    private Object invoke(String operation, Class<?> returnType, Object... args) throws RemoteException {
        Call call;
        try {
            call = (Call) service.createCall();
        } catch (ServiceException e) {
            throw new AxisFault("Failure trying to get the Call object", e);
        }
        if (maintainSessionSet) call.setMaintainSession(maintainSession);
        if (cachedUsername != null) call.setUsername(cachedUsername);
        if (cachedPassword != null) call.setPassword(cachedPassword);
        if (cachedEndpoint != null) call.setTargetEndpointAddress(cachedEndpoint);
        if (cachedTimeout != null) call.setTimeout(cachedTimeout);
        if (cachedPortName != null) call.setPortName(cachedPortName);
        for (Enumeration<?> keys = cachedProperties.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            call.setProperty(key, cachedProperties.get(key));
        }
        for (Class<?> bean : new Class<?>[] { BrowseElement.class, MetadataElement.class }) {
            call.registerTypeMapping(bean, new QName(namespace, bean.getSimpleName()),
                    BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
        }
        call.setOperationName(new QName(namespace, operation));
        setRequestHeaders(call);
        setAttachments(call);
        Object response = call.invoke(args);
        extractAttachments(call);
        return response == null || returnType.isInstance(response) ? response : JavaUtils.convert(response, returnType);
    }
}
