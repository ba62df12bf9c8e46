/*
 * Stores the navigation tool settings posted from NavigationToolsService.jsp into the workspace,
 * saves them and redirects back to that page with error=ok.
 */
package com.obbelio.map.tools.nav;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.nav.client.ZoomInMapToolInfo;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ToolsCustomizer extends MapToolCustomizer {

	private final static Log log = LogFactory.getLog(ToolsCustomizer.class);
	
	@Override
    public String getJSPEditor() {
		return "ui/base/edit/design/tools/nav/NavigationToolsService.jsp";
	}

	@Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		String error = "ok";
		String workspaceKey = request.getParameter("workspaceKey");
		// Any exception, such as an unknown workspace or a failed save, is only logged, and then
		// no redirect is sent.
		try {

			String name = ZoomInMapToolInfo.class.getName();
			String key = "use" + name;
			// A ticked checkbox sends "on"; absence or any other value stores "false" under
			// tool.<class name>.use.
			boolean use = "on".equalsIgnoreCase(request.getParameter(key));
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");
			String behavior = request.getParameter("behavior" + name);
			// The behavior value is stored as the request gives it, with no check.
			workspace.setProperty("com.obbelio.map.tools.nav.ZoomInMapTool.behavior", behavior);

			// The second block repeats the same steps for the ZoomOutMapTool behavior property,
			// building its parameter and property names from the class name set here.
			name = ZoomInMapToolInfo.class.getName();
			key = "use" + name;
			use = "on".equalsIgnoreCase(request.getParameter(key));
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");
			behavior = request.getParameter("behavior" + name);
			workspace.setProperty("com.obbelio.map.tools.nav.ZoomOutMapTool.behavior", behavior);

			workspace.saveProperties();
			String path = getJSPEditor();
			String baseHREF = request.getContextPath() + "/";
			response.sendRedirect(baseHREF + path + "?workspaceKey=" + URLEncoder.encode(workspaceKey, "UTF-8")
					+ "&error=" + error);
		} catch (Exception e) {
			log.error(e);
			error = "fail";
		}
	}

}
