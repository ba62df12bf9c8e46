/*
 * Service interface that yields LayerService proxies, either for its own stored address or for a
 * URL the caller supplies.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface LayerServiceService extends Service {
    public String getLayerServiceAddress();
    public LayerService getLayerService() throws ServiceException;
    public LayerService getLayerService(URL portAddress) throws ServiceException;
}
