/*
 * Fills the request with what the Google Maps settings page shows for one workspace: the enabled
 * flag, a compatibility error code, which global keys are configured, and the stored key and
 * transparency properties. SaveGoogleAPIAction redirects here after saving, so this runs both
 * before the first edit and after each save. It always forwards to "default", and exceptions
 * propagate to Struts.
 */
package com.obbelio.map.edit.struts;

import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitGoogleAPIAction extends Action{
	
	public ActionForward execute(
			ActionMapping mapping, 
			ActionForm form, 
			HttpServletRequest request, 
			HttpServletResponse response)
			throws Exception {

		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
		// The key is decoded and then encoded again because the factory looks workspaces up by
		// their encoded form, while MapUtils takes the decoded one.
		Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
		
		request.setAttribute("gmapsAPIEnabled", workspace.getProperty("googlemapsapi.enabled"));
		
		String error = "ok";
		// The raster check runs first, so a workspace failing both checks reports only the raster
		// error. The nonearth test is a case-insensitive substring match on the coordinate system
		// name, and "ok" means neither check failed.
		if(!MapUtils.verifyRasterProjections(workspaceKey)){
			error = "googlemapsapi.error.raster";
		}
		else if(workspace.getGeoset().getCoordSys().toLowerCase().contains("nonearth")){
			error = "googlemapsapi.error.nonearth"; 
		}
		
		request.setAttribute("errorGoogle", error);
		
		// "global" is set to "true" when at least one of the private or enterprise global keys is
		// configured. When neither is configured the attribute is never set.
		if(Tools.getString("google.private.key")!=null){
			request.setAttribute("globalPrivateKey", Tools.getString("google.private.key"));
			request.setAttribute("global", "true");
		}
		if(Tools.getString("google.enterprise.key")!=null){
			request.setAttribute("globalEnterpriseKey", Tools.getString("google.enterprise.key"));
			request.setAttribute("global", "true");
		}
		
		request.setAttribute("keyType", workspace.getProperty("googlemapsapi.keyType", ""));		
		request.setAttribute("globalKeyType", workspace.getProperty("googlemapsapi.globalKeyType", ""));	
		request.setAttribute("localKeyType", workspace.getProperty("googlemapsapi.localKeyType", ""));
		request.setAttribute("localKeyNumber", workspace.getProperty("googlemapsapi.localKeyNumber", ""));	
		// A workspace that never saved these settings yields a transparency of "50" and an enabled
		// state of "notset" rather than "true" or "false".
		request.setAttribute("transparencyValue", workspace.getProperty("googlemapsapi.transparencyValue", "50"));
		request.setAttribute("transparencyEnabled", workspace.getProperty("googlemapsapi.transparencyEnabled", "notset"));	
		
		return mapping.findForward("default");
	}	

}
