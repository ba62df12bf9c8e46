/*
 * Service interface that supplies MappingSessionService proxies, using either its stored address
 * or a URL passed in by the caller.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface MappingSessionServiceService extends Service {
    public String getMappingSessionServiceAddress();
    public MappingSessionService getMappingSessionService() throws ServiceException;
    public MappingSessionService getMappingSessionService(URL portAddress) throws ServiceException;
}
