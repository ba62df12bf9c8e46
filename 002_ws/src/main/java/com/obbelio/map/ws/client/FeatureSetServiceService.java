/*
 * Service interface handing out FeatureSetService stubs, at the built-in address or at a given
 * port URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface FeatureSetServiceService extends Service {
    public String getFeatureSetServiceAddress();
    public FeatureSetService getFeatureSetService() throws ServiceException;
    public FeatureSetService getFeatureSetService(URL portAddress) throws ServiceException;
}
