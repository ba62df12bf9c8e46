/*
 * Handles the customizer form of the compass and scale tool: it stores the chosen reference scale
 * and whether the tool is used as workspace properties, saves them, then redirects to the editor
 * page with error=ok. The workspace is looked up from the "workspaceKey" request attribute. Any
 * failure is logged and, if the response isn't committed yet, answered with HTTP 500.
 */
package com.obbelio.map.tools.nav;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompassAndScaleMapToolCustomizer extends MapToolCustomizer {
	private final static Log log = LogFactory.getLog(CompassAndScaleMapToolCustomizer.class);
	
	@Override
    public String getJSPEditor() {
		return "ui/base/author/edit/design/CompassAndScaleMapToolCustomiserInit.do";
	}
	
	@Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String workspaceKey = (String) request.getAttribute("workspaceKey");
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			
			// A scale of "-1" leaves "zoom_ref" unchanged. A missing "scale" parameter throws
			// here, and the error is logged and an error response is sent, with no redirect.
			if(!request.getParameter("scale").equals("-1"))
				workspace.setProperty("zoom_ref", request.getParameter("scale"));
			
			MapToolInfo mapToolInfo = new CompassAndScaleMapToolInfo();
			String name = mapToolInfo.getClass().getName();
			// The form field is "use" followed by the class name of CompassAndScaleMapToolInfo,
			// and the stored property is "tool.<that name>.use".
			String key = "use" + name;
			// An absent field gives false; through Boolean's parsing, any value other than "true"
			// in any case also gives false.
			boolean use = (request.getParameter(key) != null) ? new Boolean(request.getParameter(key))
					.booleanValue() : false;
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");
			workspace.saveProperties();
			// The workspace key is URL-encoded as UTF-8 so it survives as a query parameter.
			response.sendRedirect(request.getContextPath() + 
			                      "/" + getJSPEditor() + "?workspaceKey=" + URLEncoder.encode(workspaceKey, "UTF-8") + "&error=ok");
		} catch (Exception e) {
			log.error(e);
			if (!response.isCommitted())
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}


	}	
}
