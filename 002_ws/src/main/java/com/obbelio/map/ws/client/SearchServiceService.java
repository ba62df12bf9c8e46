/*
 * Sets the contract, implemented by SearchServiceServiceLocator, for getting SearchService proxies
 * at the default address or a given URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface SearchServiceService extends Service {
    public String getSearchServiceAddress();

    public SearchService getSearchService() throws ServiceException;

    public SearchService getSearchService(URL portAddress) throws ServiceException;
}
