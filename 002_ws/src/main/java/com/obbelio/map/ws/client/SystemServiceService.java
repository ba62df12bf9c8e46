/*
 * Sets the contract, implemented by SystemServiceServiceLocator, for getting SystemService proxies
 * at the default address or a given URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SystemServiceService extends Service {
    public String getSystemServiceAddress();

    public SystemService getSystemService() throws ServiceException;

    public SystemService getSystemService(URL portAddress) throws ServiceException;
}
