/*
 * Typed JAX-RPC service that returns GeobaseService stubs, bound to its configured address or to a
 * caller-supplied URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface GeobaseServiceService extends Service {
    public String getGeobaseServiceAddress();
    public GeobaseService getGeobaseService() throws ServiceException;
    public GeobaseService getGeobaseService(URL portAddress) throws ServiceException;
}
