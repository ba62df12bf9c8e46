/*
 * Service interface that yields MapService proxies for its stored address or for a URL given by
 * the caller.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface MapServiceService extends Service {
    public String getMapServiceAddress();
    public MapService getMapService() throws ServiceException;
    public MapService getMapService(URL portAddress) throws ServiceException;
}
