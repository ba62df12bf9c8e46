/*
 * Prepares request attributes for a page that embeds a Google Maps view of a workspace, then
 * forwards to "default", or to "error" if any step throws. The workspace key arrives encoded. It
 * is decoded for the initial-view lookup and re-encoded to fetch the workspace. The view is
 * computed for a 640x480 map. The API key comes either from the workspace's own properties or from
 * global settings chosen by key type.
 */
package com.obbelio.map.edit.struts;

import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EmbedGoogleAPIAction extends Action {
	
	private static final Log log = LogFactory.getLog(EmbedGoogleAPIAction.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{			
		String forward = "default";
		try 
		{
			String encodedWorkspaceKey = request.getParameter("workspaceKey");
			// MapUtils takes the decoded key, while the factory lookup below takes the encoded
			// form, so the key is decoded and then re-encoded.
			String workspaceKey = StringUtil.decode(encodedWorkspaceKey);
			
			Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
			
			// The result is read as zoom level, center x and center y, in that index order.
			double[] init = MapUtils.getGoogleMapsInitialView(workspaceKey, 640, 480);
			
			request.setAttribute("zoomlevel", init[0]);
			request.setAttribute("centerx", init[1]);
			request.setAttribute("centery", init[2]);
			
			String translucidity = null;
			// An empty translucidity parameter is treated like a missing one, so the attribute is
			// null in both cases.
			if(request.getParameter("translucidity")!=null && !request.getParameter("translucidity").equals("")) translucidity = request.getParameter("translucidity");
			request.setAttribute("translucidity", translucidity);		
			
			request.setAttribute("locale", request.getParameter("locale"));
			
			String type = null;
			String key = null;
			// keyType defaults to "local" when unset, so such workspaces use localKeyType (default
			// "public") and localKeyNumber (default empty). Any other value reads the key from the
			// setting "google.<type>.key", e.g. "google.public.key".
			if(workspace.getProperty("googlemapsapi.keyType", "local").equals("local"))
			{
				type = workspace.getProperty("googlemapsapi.localKeyType", "public");
				key = workspace.getProperty("googlemapsapi.localKeyNumber", "");
			}
			else
			{
				type = workspace.getProperty("googlemapsapi.globalKeyType", "public");
				key = Tools.getString("google."+type+".key");
			}
			
			request.setAttribute("keyType", type);
			request.setAttribute("keyNumber", key);
		} 
		catch (Exception ex) 
		{
			// Any exception above is logged and switches the forward to "error" instead of
			// propagating.
			log.error("Error in EmbedGoogleAPIAction", ex);
			forward = "error";
		}
		return mapping.findForward(forward);
	}
}
