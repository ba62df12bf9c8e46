/*
 * Service interface that returns ProjectService proxies, either for its configured address or for
 * a URL supplied by the caller.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface ProjectServiceService extends Service {
    public String getProjectServiceAddress();
    public ProjectService getProjectService() throws ServiceException;
    public ProjectService getProjectService(URL portAddress) throws ServiceException;
}
