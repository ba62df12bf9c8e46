/*
 * Handles a workspace navigator map request: it checks view permission on the workspace ACL, works
 * out the map size, may apply an initial view to a map wrapper, and stores a MapConfig in the
 * request for the page to render. The steps run in order: locale, security, IP check, dimensions,
 * initial view, wrapper creation, config, hit logging, then the forward. A "mobile" parameter,
 * whatever its value, switches every exit to the mobile forwards. Any uncaught failure ends in the
 * outer catch, which writes a localized error message.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.auth.ThreadCaller;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.log.HitsLogger;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.InitialViewCommand;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <P>
 * This action is used by the workspace navigator to display a much more configurable map.<br>
 * The map display variable will be referenced by the mapConfig attribute set on the request.<br>
 * <P>
 */
public class WSNavAction extends Action {
	
	private static Log log = LogFactory.getLog ( WSNavAction.class );
	
	/**
	 * Request parameter names are lowercased and must match this whole pattern, so "dynxLayer3"
	 * matches through "dynxlayer.*" but "xminimum" does not match "xmin".
	 */
	private static String params  = "xmin|ymin|xmax|ymax|projection|centerx|centery|zoom|linearunit|showcenter|label|dynxlayer.*";
	
	public ActionForward
	execute ( ActionMapping           mapping,
	          ActionForm              form,
	          HttpServletRequest      request, 
	          HttpServletResponse     response ) throws Exception {
		
//		MapConfig
//		-----------
		Locale locale = SetLocaleTag.processLocale ( request );
		
		try {
			String           size          		= request.getParameter ( "size" );
			String           encodedWorkspaceKey= request.getParameter ( "workspaceKey" );
			// The decoded key goes to AclFactory and MapConfig, while MapStore and
			// ServerWorkspaceFactory are given the encoded form or a re-encoded copy of it.
			String           workspaceKey       = encodedWorkspaceKey!=null
												  ? StringUtil.decode ( encodedWorkspaceKey )
												  : null;
			String           mapInstanceKey     = request.getParameter ( "mapInstanceKey" );
			Principal        caller             = (Principal) request.getSession().getAttribute ( "user.principal" );
			String           format             = request.getParameter ( "format" );
			String           referer            = request.getParameter ( "referer" );
			// Any request without console=true (case-insensitive) counts as embedded, and that
			// flag is passed to the hit logger.
			boolean          embed              = !"true".equalsIgnoreCase ( request.getParameter ( "console" ) );
			Acl              acl				= null;

			
//			security
//			---------
			acl = AclFactory.get ( 
					StatsDataSource.getDataSource(),
					"'pnsProjectsAcl'", "workspaceKey", workspaceKey );

			// Viewing is allowed if either the anonymous embed principal or the session user has
			// VIEW on the workspace ACL.
			if ((!acl.checkPermission ( PrincipalImpl.EMBED_MAP_ANONYMOUS_USER, Permissions.VIEW)) && (!acl.checkPermission ( caller, Permissions.VIEW)) ) {
                              
                                if (request.getParameter("mobile")!=null) {
                                    return mapping.findForward("mobileError");
                                } else{
                                    // The login context and the original query string are kept in
                                    // the session before the redirect to the login forward.
                                    request.getSession().setAttribute ( "session.login.context",     "embedWsNav" );
                                    request.getSession().setAttribute ( "session.login.queryString", request.getQueryString() );
    				
                                    String path = mapping.findForward ( "login" ).getPath() + "?" + request.getQueryString();
    				// redirect to the login forward, keeping the original request parameters
    				return new ActionForward ( path, true );
                                }
				
			}else{

                                try{
                                    Workspace workspace = null;
                                    String ipClient=request.getRemoteAddr();
                                    // The IP check runs only when a workspace key was given, and
                                    // any exception here leads to the fail forward instead of the
                                    // outer catch.
                                    if ( workspaceKey != null) {
                                        workspace = ServerWorkspaceFactory.get ( StringUtil.encode ( workspaceKey ) );    
                                        if (!WorkspaceUtils.isIpAllowed(workspace, ipClient)){
                                            if (request.getParameter("mobile")!=null){
                                                return mapping.findForward("mobileError");
                                            } else {
                                                return mapping.findForward("fail");
                                            }
                                        }                                          
                                    }
                                } catch (Exception e){
                                    log.error("",e);
                                    if (request.getParameter("mobile")!=null){
                                        return mapping.findForward("mobileError");
                                    } else {
                                        return mapping.findForward("fail");
                                    }
                                }
			}
                        
                        
			int mapWidth=0;
			int mapHeight=0;
                        boolean isValidMinMap = true;
			
			// Explicit width and height are used only when both are present; otherwise the size
			// parameter selects config key "map.size.<size>", for example "800x600" gives 800 and
			// 600. A non-numeric value throws, and the outer catch handles it.
			if (request.getParameter("width")!=null && request.getParameter("height")!=null){
				mapWidth=Integer.parseInt(request.getParameter("width"));
				mapHeight=Integer.parseInt(request.getParameter("height"));
                                // The map is flagged as below the minimum only when both
                                // dimensions are under their limits; one small dimension alone
                                // leaves the flag true.
                                if (mapWidth<ConfigUtils.MIN_EMBEDED_WIDTH && mapHeight<ConfigUtils.MIN_EMBEDED_HEIGHT){
                                    isValidMinMap = false;
                                }
			}else{
				//size is in WIDTHxHEIGHT format
				mapWidth=Integer.parseInt( com.obbelio.map.navigator.wsnav.ConfigUtils.get("map.size."+size).split("x")[0]);
				mapHeight=Integer.parseInt( com.obbelio.map.navigator.wsnav.ConfigUtils.get("map.size."+size).split("x")[1]);
			}
                        request.setAttribute("isValidMinMap", isValidMinMap);
			// This first pass over the parameter names only logs them at debug level.
			Enumeration ene = request.getParameterNames();
			while(ene.hasMoreElements())
				log.debug(ene.nextElement());
			
			Enumeration en = request.getParameterNames();
			while(en.hasMoreElements()){
				String param = (String)en.nextElement();
				// Only the first matching parameter triggers the command, and the break keeps it
				// from running more than once. The command is given the whole request and reads
				// the view parameters from it.
				if(param.toLowerCase().matches(params)){
					
					log.debug ( "initial view parameters detected...");
					if ( mapInstanceKey == null ) {
						
						// A wrapper is created here, with no session passed, when the caller gave
						// no instance key.
						mapInstanceKey = MapStore.createMapWrapper ( encodedWorkspaceKey, null ).toString();
						
					}
					MapWrapper mapWrapper = MapStore.getMapWrapper ( mapInstanceKey, request.getSession() );
					
					InitialViewCommand ivc;
					try {
						ivc = new InitialViewCommand();
						ivc.setRequest ( request );
						ivc.setMapWrapper(mapWrapper);
						ivc.execute();	
					} catch (Exception e) {
						// A failed initial view is logged and skipped, so the map still opens
						// without it.
						log.error("",e);					
					}
					break;
				}
			}
			
			// A non-mobile request for a workspace whose "navigator.type" is "classic" (the
			// default) gets a session map wrapper if no instance key exists yet.
			if(mapInstanceKey==null && request.getParameter("mobile")==null && ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey)).getProperty("navigator.type","classic").equals("classic"))
				mapInstanceKey = MapStore.createMapWrapper(StringUtil.encode(workspaceKey),  request.getSession()).toString();
			

			MapConfig mapConfig = MapConfig.create ( workspaceKey,
					 								 mapInstanceKey,
					 								 mapWidth,
					 								 mapHeight,
					 								 locale,
					 								 format,
					 								 caller
					 								 );
												 
			// The "mapConfig" request attribute holds what the view uses to render the map.
			request.setAttribute ( "mapConfig", mapConfig );
			if(encodedWorkspaceKey!=null && (request.getParameter("mobile")!=null)){
				Workspace w=ServerWorkspaceFactory.get(encodedWorkspaceKey);
				request.setAttribute("mapTitle",w.getTitle());
				
			}
			//---	
			//HitsLogger
			//---
			MapWrapper mapWrapper = MapStore.getMapWrapper ( mapInstanceKey, request.getSession() );
			// A wrapper must exist before the hit is logged, so one bound to the session is
			// created when the key is null or unknown to MapStore.
			if (mapWrapper==null){
				mapInstanceKey=MapStore.createMapWrapper(encodedWorkspaceKey,request.getSession()).toString();
				mapWrapper = MapStore.getMapWrapper ( mapInstanceKey, request.getSession() );
			}
			// The logger class comes from "logger.navhits.class", defaulting to NavHitsLoggerImpl.
			// The principal is taken from the thread-local, not from the session caller.
			HitsLogger.get ( Tools.getString("logger.navhits.class", "com.obbelio.map.log.NavHitsLoggerImpl")).log ( mapWrapper, ThreadCaller.threadLocalPrincipal.get(), null, embed, referer );			

			//---
			if(request.getParameter("mobile")!=null){
				// Mobile requests carrying "direct" go to mobileDirect; other mobile requests go
				// to mobile.
				if(request.getParameter("direct")!=null){
						return mapping.findForward("mobileDirect");
				}
				return mapping.findForward("mobile");	
			}
				
			return mapping.findForward("default");
			
		} catch (Throwable e) {
			log.error("",e);
			if (request.getParameter("mobile")!=null){
				return mapping.findForward("mobileError");
			}
					// For non-mobile requests the localized "map.error" text is written straight
					// to the response. Returning null then tells Struts not to forward.
					ResourceBundle bundle = ResourceBundle.getBundle ( "com.obbelio.map.navigator.wsnav.LocaleStrings", locale );
			response.getWriter().println(bundle.getString("map.error"));
				return null ;
		}
		
		
	}
	/**
	 * Prints whether "dynxlayer0" matches the parameter pattern, which it does through the
	 * "dynxlayer.*" alternative.
	 */
	public static void main(String args[]) throws Exception{
		System.out.println("dynxlayer0".matches(params));
	}	
}
