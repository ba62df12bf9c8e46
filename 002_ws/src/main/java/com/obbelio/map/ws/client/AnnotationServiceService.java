/*
 * JAX-RPC service view that yields AnnotationService stubs, either at the configured address or at
 * an explicit port URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface AnnotationServiceService extends Service {
    public String getAnnotationServiceAddress();
    public AnnotationService getAnnotationService() throws ServiceException;
    public AnnotationService getAnnotationService(URL portAddress) throws ServiceException;
}
