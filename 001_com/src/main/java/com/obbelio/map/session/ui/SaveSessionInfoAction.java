/*
 * Creates a new saved session from an open map instance and redirects back to the map. Optional
 * baseMapInfo JSON first rewrites the workspace's base-layer display properties, so the saved
 * state carries the chosen background. Anonymous callers, or requests with a cookie parameter, get
 * a LOCAL session whose id is added to a long-lived browser cookie. Other callers get a SHARABLE
 * session tied to their principal. Either way the new session id is passed to the Indexer with its
 * workspace key and logged, and any failure is rethrown as a ServletException.
 */
package com.obbelio.map.session.ui;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.search.lucene.Indexer;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.map.session.SessionInfoType;
import com.obbelio.util.StringUtil;

import java.io.StringReader;
import java.net.URLEncoder;
import java.security.Principal;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SaveSessionInfoAction extends Action {
    private static final Log log = LogFactory.getLog( SaveSessionInfoAction.class );
    
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String   mapInstanceKey = request.getParameter("mapInstanceKey");
        String   baseMapInfoParam = request.getParameter("baseMapInfo");
        Principal caller = (Principal) request.getSession().getAttribute("user.principal");
        String name = request.getParameter("name");
        String description = request.getParameter("description");
        String error="ok";

        MapWrapper mapWrapper = null;
        try {
            mapWrapper = MapStore.getMapWrapper( mapInstanceKey,  request.getSession() );
        } catch (UnauthorizedException e) {
            throw new ServletException(e);
        }
		                
		try {
			String workspaceKey = mapWrapper.getWorkspace().getKey();
			Workspace workspace = mapWrapper.getWorkspace();
                if ( baseMapInfoParam != null && baseMapInfoParam.length()>0 ) {
                    JSONParser parser = new JSONParser();
                    // The JSON is read for the maptype, basemap, transparent and transparency
                    // keys; a value that is not a JSON object fails this cast.
                    JSONObject jsonObject = (JSONObject) parser.parse(new StringReader( baseMapInfoParam ));
                    workspace.setProperty("display.layer.google.default", (String) jsonObject.get("maptype"));
                    // All three layer flags are cleared first and then the one named by basemap is
                    // set active, so only that layer stays true when basemap is google, osm or
                    // bing.
                    workspace.setProperty("display.layer.google.active", "false");
                    workspace.setProperty("display.layer.osm.active", "false");
                    workspace.setProperty("display.layer.bing.active", "false");
                    workspace.setProperty("display.layer."+(String) jsonObject.get("basemap")+".active", "true");
                    // A missing transparent key fails on unboxing and aborts the save.
                    if( (Boolean) jsonObject.get("transparent") ) {
                        // Stored as 100 minus the rounded value, e.g. transparency 30.4 rounds to
                        // 30 and is stored as "70".
                        workspace.setProperty("display.layer.transparency", "" + (100l - Math.round( Double.parseDouble(jsonObject.get("transparency") + ""))));
                    }
                }
		    	
		    	int sessionId = Integer.parseInt(new MapInstanceKey().toString());
		    	SessionInfo sessionInfo = SessionInfoFactory.getSessionInfo(sessionId);
		    	if(sessionInfo != null){
		    		sessionId = Integer.parseInt(new MapInstanceKey().toString());
		    	}
	    		SessionInfoType sessionInfoType;
                // A null caller throws here, and the save fails through the catch below.
                if ( caller.equals(PrincipalImpl.ANONYMOUS) || request.getParameter("cookie")!=null ) {
                        sessionInfoType = SessionInfoType.LOCAL;
                } else {
                        sessionInfoType = SessionInfoType.SHARABLE;
                }
		    	String tmpSessionId ="";
				if(sessionInfoType.equals(SessionInfoType.SHARABLE)){
					sessionInfo = SessionInfoFactory.createSharableSession(caller, mapWrapper, name, description);
			    	tmpSessionId  = "" + sessionInfo.getSessionInfoId();
    				Indexer.index(workspaceKey, Integer.parseInt(tmpSessionId));
				}else if(sessionInfoType.equals(SessionInfoType.LOCAL)){
					sessionInfo = SessionInfoFactory.createLocaleSession(mapWrapper, name, description);
			    	tmpSessionId = sessionInfo.getSessionInfoId() + "";
					// The cookie holds a comma-separated id list; an existing list is first
					// stripped of ids whose sessions no longer exist, then the new id is appended,
					// e.g. "12,40" with session 40 deleted and new id 57 becomes "12,57".
					Cookie sessionCookie = GetCookieTag.getCookie(request, "SessionInfoObbelio");
					if(sessionCookie == null){
						sessionCookie = new Cookie("SessionInfoObbelio", StringUtil.encode(tmpSessionId));
					} else {
						String msgCookie = StringUtil.decode(sessionCookie.getValue());
						msgCookie = cleanCookieSessionId(msgCookie);
						if(msgCookie.equals("")){
							msgCookie = tmpSessionId;
						}else{
							msgCookie = msgCookie + "," + tmpSessionId;
						}
						sessionCookie.setValue(StringUtil.encode(msgCookie));
					}
					
					// Integer.MAX_VALUE seconds keeps the cookie in the browser for practical
					// purposes indefinitely.
					sessionCookie.setMaxAge(Integer.MAX_VALUE);
					// The path limits the cookie to requests under the context path plus
					// /ui/base/pub/session.
					sessionCookie.setPath(request.getContextPath() + "/ui/base/pub/session");
					response.addCookie(sessionCookie);
					Indexer.index(workspaceKey, Integer.parseInt(tmpSessionId));
				}else{
					throw new ServletException("Wrong sessionInfo type : " + sessionInfoType);
				}
				log(request, caller, workspaceKey, tmpSessionId, error);
		} catch (Exception e) {
			throw new ServletException(e);
		}
        
        String path = mapping.findForward("default").getPath();
        // Only mapInstanceKey and, when present, the encoded baseMapInfo are carried back; the new
        // session id is not added to the redirect.
        path += "?mapInstanceKey=" + mapInstanceKey;
        
        String bmi = request.getParameter("baseMapInfo");
        if ( bmi != null && bmi.length()>0 ) {
            path += "&baseMapInfo=" + URLEncoder.encode(bmi, "UTF-8");
        }
        
        return new ActionForward( path, true );        
	}

	/**
	 * Rebuilds the list in its original order with one lookup per id; an empty or fully stale list
	 * gives an empty string, which the caller replaces with just the new id.
	 */
	private String cleanCookieSessionId(String msgCookie) throws Exception {
		String newMsg = "";
    	StringTokenizer st = new StringTokenizer(msgCookie, ",");
		while(st.hasMoreTokens()){
			String sessionId = st.nextToken();
			SessionInfo si = SessionInfoFactory.getSessionInfo(sessionId);
			if(si != null){ // keep only ids of sessions that still exist
				if(newMsg.equals("")){
					newMsg = sessionId;
				}else{
					newMsg = newMsg + "," + sessionId;
				}
			}
		}
		return newMsg;
	}

	private void log(HttpServletRequest request, Principal caller,
			String workspaceKey, String sessionId, String error) {
        OperationLogger operationLogger = OperationLogger.getLogger();
        String doneActions = "";
        String info = "SessionId : "+sessionId;
        
        // Logged under the operation name SaveSession; success is "yes" only when error is "ok".
        operationLogger.log("SaveSession", caller, workspaceKey, info, ("ok".equals(error) ? "yes" : "no"), request.getRemoteAddr(), request.getHeader("HOST"), request.getHeader("REFERER"));
	}
}
