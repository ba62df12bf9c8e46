/*
 * Prepares the format selection page. It finds the map through the token's session State, puts the
 * formats the workspace offers and its default format into request attributes, and forwards to
 * "selection". The token and the rendering parameters (transparent, transparency, maptype,
 * basemap) are copied unchanged into attributes so the page can pass them on to the download
 * request. The map instance key is released in the finally block, after the forward has been
 * looked up.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class FormatSelectionAction extends Action {
	
	
	private static final Log log = LogFactory.getLog(FormatSelectionAction.class);
	

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		//Get mapInstanceKey
		String token = request.getParameter("token");
		State state = (State) request.getSession().getAttribute(token);
		String mapInstanceKey = StateUtils.getMapInstanceKey(state);
		try {
		
		//Get the map properties
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		Workspace workspace = mapWrapper.getWorkspace();

		//Get the formatAvailable
		List<SaveAsFormat> formatAvailable = SaveAsMapToolHelper.getSaveAsFormatList(workspace);
		request.setAttribute("formatAvailable", formatAvailable);
		
		//Default format (also choose in the list of available format if configured)
		SaveAsFormat projectDefaultFormat = SaveAsMapToolHelper.getProjectDefaultFormat(workspace);
		request.setAttribute("projectDefaultFormat", projectDefaultFormat);
		
		//Put some request parameters in the request attributes
		request.setAttribute("token", token);
		// Values are copied as raw strings and are null when a parameter is absent. They are
		// parsed only later, when the image is rendered.
		request.setAttribute("transparent", request.getParameter("transparent"));
		request.setAttribute("transparency", request.getParameter("transparency"));
		request.setAttribute("maptype", request.getParameter("maptype"));
		request.setAttribute("basemap", request.getParameter("basemap"));
		
		return mapping.findForward("selection");
		} finally {
			StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
		}
	}
}
