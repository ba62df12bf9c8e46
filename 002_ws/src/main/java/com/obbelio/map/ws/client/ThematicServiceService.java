/*
 * Sets the contract, implemented by ThematicServiceServiceLocator, for getting ThematicService
 * proxies at the default address or a given URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ThematicServiceService extends Service {
    public String getThematicServiceAddress();

    public ThematicService getThematicService() throws ServiceException;

    public ThematicService getThematicService(URL portAddress) throws ServiceException;
}
