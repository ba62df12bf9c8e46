/*
 * Service interface from which GeofenceService stubs are obtained, either at the stored address or
 * at an explicit URL.
 */
package com.obbelio.map.ws.client;

import java.net.URL;

import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;

public interface GeofenceServiceService extends Service {
    public String getGeofenceServiceAddress();
    public GeofenceService getGeofenceService() throws ServiceException;
    public GeofenceService getGeofenceService(URL portAddress) throws ServiceException;
}
