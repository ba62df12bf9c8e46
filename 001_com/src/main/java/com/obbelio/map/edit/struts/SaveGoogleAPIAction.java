/*
 * Saves the Google Maps settings posted from the edit form into a workspace's properties and
 * persists them. It then redirects to InitGoogleAPI.do with the same encoded workspace key and an
 * error flag of "ok" or "fail". When useGoogleAPI is present, the API is enabled and transparency
 * and key settings are stored. When it is absent, the enabled flag and all four key properties are
 * removed, but transparency values are still stored from the hidden field. The method returns null
 * because the response is already a redirect.
 */
package com.obbelio.map.edit.struts;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveGoogleAPIAction extends Action {
	
	private static final Log log = LogFactory.getLog(SaveGoogleAPIAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String encodedWorkspaceKey = request.getParameter("workspaceKey");
	
        String error = "ok";
		try
		{
			// The factory takes the key in its encoded form, and the same string goes back
			// unchanged into the redirect URL.
			Workspace workspace = ServerWorkspaceFactory.get(encodedWorkspaceKey);
			// Only the presence of the parameter is tested, so any value, even an empty one,
			// enables the API.
			if(request.getParameter("useGoogleAPI") != null)
			{
				workspace.setProperty("googlemapsapi.enabled", "true");
				// Stored as "true" or "false" depending on whether transparencyEnabled was sent at
				// all.
				workspace.setProperty("googlemapsapi.transparencyEnabled", (request.getParameter("transparencyEnabled") != null) + "");
				workspace.setProperty("googlemapsapi.transparencyValue", request.getParameter("transparencyValue"));
				
				workspace.setProperty("googlemapsapi.keyType", request.getParameter("keyType"));
				// Each key sub-setting is overwritten only when sent, so a field missing from the
				// request keeps its earlier saved value.
				if(request.getParameter("localKeyType") != null) workspace.setProperty("googlemapsapi.localKeyType", request.getParameter("localKeyType"));
				if(request.getParameter("globalKeyType") != null) workspace.setProperty("googlemapsapi.globalKeyType", request.getParameter("globalKeyType"));
				if(request.getParameter("localKeyNumber") != null)workspace.setProperty("googlemapsapi.localKeyNumber", request.getParameter("localKeyNumber"));
				
				
			}
			else
			{
				workspace.removeProperty("googlemapsapi.enabled");

				// With the API disabled, the flag is taken verbatim from transparencyEnabledHidden
				// rather than from presence. If that parameter is absent, equals throws and the
				// catch reports "fail".
				if(request.getParameter("transparencyEnabledHidden").equals("true"))
				{
					workspace.setProperty("googlemapsapi.transparencyEnabled", request.getParameter("transparencyEnabledHidden"));
					workspace.setProperty("googlemapsapi.transparencyValue", request.getParameter("transparencyValue"));
				}
				else
				{
					workspace.setProperty("googlemapsapi.transparencyEnabled", request.getParameter("transparencyEnabledHidden"));
					workspace.setProperty("googlemapsapi.transparencyValue", request.getParameter("transparencyValue"));
				}
								
				// Removing these properties makes later reads fall back to their defaults, e.g.
				// keyType "local" in the embed action.
				workspace.removeProperty("googlemapsapi.keyType");
				workspace.removeProperty("googlemapsapi.localKeyType");
				workspace.removeProperty("googlemapsapi.globalKeyType");				
				workspace.removeProperty("googlemapsapi.localKeyNumber");
			}
			// Persisting happens only after all changes. An exception in any earlier step skips
			// this call, and the redirect reports "fail".
			workspace.saveProperties();
		}		
		catch(Exception e)
		{
			log.error("Unable to save...",e);
			error = "fail";
		}
		
		// The host comes from the HOST request header, and the query carries the encoded key and
		// the "ok"/"fail" status.
		response.sendRedirect(
	            request.getScheme()+"://"+request.getHeader("HOST")+request.getContextPath()+       
	    		"/ui/base/edit/InitGoogleAPI.do?workspaceKey="+encodedWorkspaceKey+"&error="+error);
		
		// Null tells Struts that no forward is needed, since sendRedirect has already committed
		// the response.
		return null;
	}
}
