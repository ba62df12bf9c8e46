package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.navigator.wsnav.MapConfig;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Init overview map instance. 
 */
public class OverviewMapAction extends Action {

	private static final Log log = LogFactory.getLog(MapConfig.class);
	
	/**
	 * Create a <i>mapInstance</i> for the following <i>workspace</i> and store
	 * a map configuration without tools in the session.
	 *
	 * @param mapping The ActionMapping used to select this instance
     * @param form The optional ActionForm bean for this request (if any)
     * @param request The HTTP request we are processing
     * @param response The HTTP response we are creating
     * @return ActionForward
	 */
	public ActionForward execute(ActionMapping mapping,
			ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws Exception {

		Principal caller = (Principal) request.getSession().getAttribute(
				"user.principal");

		String workspaceKey = request
				.getParameter("workspaceKey");
		
		String encodedWorkspaceKey = StringUtil.encode(workspaceKey);
		log.debug("workspaceKey="+encodedWorkspaceKey);
		
		Workspace workspace =
			ServerWorkspaceFactory.get(workspaceKey);
		
		String mapInstanceKey =
			MapStore.createMapWrapper(workspace.getKey(), request.getSession()).toString();
        
		MapWrapper mapWrapper =
			MapStore.getMapWrapper(mapInstanceKey);
		
		request.setAttribute("mapInstanceKey", mapInstanceKey);
		
		// retrieve preferred locale from existing map configuration or from session
		Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
		if (locale == null) {
            locale = (Locale) request.getSession().getAttribute("preferredLocale");
            mapWrapper.setAttribute("preferredLocale",locale);
		}
        
        MapConfig mapConfig = 
        	MapConfig.create(workspaceKey, mapInstanceKey,
        			mapWrapper.getMapWidth(),
        			mapWrapper.getMapHeight(), 
					locale, 
					null, 
					caller);
        
        // remove existing tools from the mapConfig
        while(mapConfig.getToolItems().size() > 0){
        	mapConfig.getToolItems().remove(0);
        }
        
        // remove existing map options from the mapConfig
        while(mapConfig.getOptionItems().size() > 0){
        	mapConfig.getOptionItems().remove(0);
        }
            
        // remove existing navigation items from the mapConfig
        while(mapConfig.getNavigationItems().size() > 0){
        	mapConfig.getNavigationItems().remove(0);
        }
        
        // remove existing other items from the mapConfig
        while(mapConfig.getOtherItems().size() > 0){
        	mapConfig.getOtherItems().remove(0);
        }
        
        // set the mapConfig in the current session
		request.getSession().setAttribute("mapConfig", mapConfig);
		
		return mapping.findForward("default");
	}
}
