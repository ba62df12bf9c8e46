package com.obbelio.map.ws.soap;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.MappingSessionFacade;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MappingSessionService implements Remote {

	private static final Log log = LogFactory.getLog(MappingSessionService.class);

	public String createMapInstanceKey(String workspaceKey) throws RemoteException {

		try {
			return MappingSessionFacade.get().createMapInstanceKey(workspaceKey);
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}

	}

	public void keepMapSessionAlive(String mapInstanceKey) {

		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
	
	}

	 /**
     * Determines whether a session key is valid, that is whether a
     * MapWrapper is mapped to it.
     * 
     * This calls MapStore.getMapWrapper with a mapInstanceKey to 
     * ask for a MapWrapper. 
     * 
     * @param mapInstanceKey the unique session key.    
     * @return boolean: True if the key is mapped to a MapWrapper (valid session), 
     * and false if the key is not mapped to a MapWrapper (invalid session).  
     */
    public boolean isMapSessionAlive(String mapInstanceKey) {

        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        if (mapWrapper != null)
            return true;
        return false;

    }

    /**
     * Determines whether the session's workspace is still up to date, that is
     * whether its WOR file has not been modified since the workspace was loaded.
     * 
     * This calls MapStore.getMapWrapper with a mapInstanceKey to 
     * ask for a MapWrapper. 
     * 
     * @param mapInstanceKey the unique session key.    
     * @return boolean: True if the workspace is updated, and false if the workspace isn't updated.  
     */
    public boolean isMapSessionUpToDate(String mapInstanceKey) {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        if (mapWrapper == null)
            return false;
        Workspace workspace = mapWrapper.getWorkspace();
        
        String worPath = workspace.getPath();
        File[] worFiles = WorkspaceUtils.getWorFiles(new File(worPath));
        if (worFiles!=null && worFiles.length > 0){
            File worFile = worFiles[0];
            if (workspace.getTimeStamp() < worFile.lastModified()) 
            return false;


        }
        return true;
    }
    public void releaseMapSession(String mapInstanceKey) {

		MapStore.releaseMapWrapper(mapInstanceKey, null);

	}
	  /**
     * Get the session ID
     * @return the session ID
     * @throws RemoteException
     */
    public String getSessionId() throws RemoteException{
    	log.debug("WebServices, MappingSessionService.getSessionId" );
	
    	try{
	        MessageContext mc = MessageContext.getCurrentContext();	
	        HttpServletRequest request = (HttpServletRequest)mc.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
	        return request.getSession().getId();
    	}
    	catch(Exception e){
   		 log.error("Unable to get the session id", e);
   		 throw new RemoteException("Unable to get the session id", e);
    	}
    }
    /**
     * Get the session ID, storing the given locale as the preferred locale of the session
     * @param locale the preferred locale
     * @return the session ID
     * @throws RemoteException
     */
    public String getSessionId(String locale) throws RemoteException{
    	log.debug("WebServices, MappingSessionService.getSessionId: " + locale );
	
    	try{
	        MessageContext mc = MessageContext.getCurrentContext();	
	        HttpServletRequest request = (HttpServletRequest)mc.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
	        request.getSession().setAttribute("preferredLocale", new Locale(locale));
	        return request.getSession().getId();
    	}
    	catch(Exception e){
   		 log.error("Unable to get the session id", e);
   		 throw new RemoteException("Unable to get the session id", e);
     	}
    }
}
