/*
 * Copies the current state of an open map instance over an existing saved session, then logs the
 * operation and redirects back to the map. The map instance is looked up in the HTTP session by
 * the mapInstanceKey parameter, and the target record comes from the sessionId parameter.
 * SessionInfo.save writes the map's state into that record. Every failure, including an unknown
 * map key or session id, surfaces as a ServletException.
 */
package com.obbelio.map.session.ui;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OverwriteSessionInfoAction extends Action {
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Principal caller = (Principal) request.getSession().getAttribute("user.principal");
        String   mapInstanceKey = request.getParameter("mapInstanceKey");
        MapWrapper mapWrapper = null;
        try {
            // An UnauthorizedException from the store is rethrown wrapped, so the request stops
            // before any session is touched.
            mapWrapper = MapStore.getMapWrapper( mapInstanceKey,  request.getSession() );
        } catch (UnauthorizedException e) {
            throw new ServletException(e);
        }
        
        String sessionId = request.getParameter("sessionId");
        String error = "ok";
        
		try {
	    	SessionInfo mws = SessionInfoFactory.getSessionInfo(sessionId);
			// If no session matches sessionId, mws is null and this call throws, which the catch
			// wraps like any other failure.
			mws.save(mapWrapper);
			log(request, caller, mws.getWorkspaceKey(), sessionId, error);
		} catch (Exception e) {
			throw new ServletException(e);
		}
		
        // The forward is a redirect (the true flag below); mapInstanceKey and sessionId are
        // appended as given, while baseMapInfo, which may hold JSON, is URL-encoded.
        String path = mapping.findForward("default").getPath();
        path += "?mapInstanceKey=" + mapInstanceKey + "&sessionId=" + sessionId;
        
        String bmi = request.getParameter("baseMapInfo");
        if ( bmi != null && bmi.length()>0 ) {
            path += "&baseMapInfo=" + URLEncoder.encode(bmi, "UTF-8");
        }
        
        return new ActionForward( path, true );        
	}

	private void log(HttpServletRequest request, Principal caller,
			String workspaceKey, String sessionId, String error) {
        OperationLogger operationLogger = OperationLogger.getLogger();
        String doneActions = "";
        String info = "SessionId : "+sessionId;
        
        // The success column is "yes" only when error equals "ok", and "no" for any other value.
        operationLogger.log("OverwriteSessionInfo", caller, workspaceKey, info, ("ok".equals(error) ? "yes" : "no"), request.getRemoteAddr(), request.getHeader("HOST"), request.getHeader("REFERER"));
	}
}
