package com.obbelio.map.ws.client;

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
 * Base of the client stubs: sends each call as an RPC/encoded SOAP request, with the method's name
 * as operation name in the namespace of the locator's service, to the endpoint the locator gives.
 * The given bean classes travel as Axis beans, typed in the namespace of the search beans (or the one
 * a subclass gives).
 */
public abstract class SoapBindingStub extends Stub {

    static final String BEAN_NAMESPACE = "http://client.search.ws.map.obbelio.com";

    private final String namespace;
    private final String beanNamespace;
    private final Class<?>[] beans;

    SoapBindingStub(URL endpointURL, Service service, Class<?>... beans) throws AxisFault {
        this(endpointURL, service, BEAN_NAMESPACE, beans);
    }

    /** The beans typed in beanNamespace, or in the service's own namespace when it is null. */
    protected SoapBindingStub(URL endpointURL, Service service, String beanNamespace, Class<?>... beans) throws AxisFault {
        this.service = service;
        this.cachedEndpoint = endpointURL;
        this.namespace = service.getServiceName().getNamespaceURI();
        this.beanNamespace = beanNamespace == null ? namespace : beanNamespace;
        this.beans = beans;
    }

    /**
     * Calls the operation with the arguments in order and converts the answer to returnType (null
     * for none).
     */
    protected Object invoke(String operation, Class<?> returnType, Object... args) throws RemoteException {
        Call call = createCall();
        call.setOperationName(new QName(namespace, operation));
        setRequestHeaders(call);
        setAttachments(call);
        Object response = call.invoke(args);
        extractAttachments(call);
        if (response == null || returnType == null || returnType.isInstance(response)) {
            return response;
        }
        return JavaUtils.convert(response, returnType);
    }

    private Call createCall() throws RemoteException {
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
        for (Class<?> bean : beans) {
            call.registerTypeMapping(bean, new QName(beanNamespace, bean.getSimpleName()),
                    BeanSerializerFactory.class, BeanDeserializerFactory.class, false);
        }
        return call;
    }
}
