/*
 * Handles the CaptureXY settings form: reads the submitted fields, stores them as workspace
 * properties, saves them and redirects back to the editor page with error=ok. Any failure is
 * rethrown as a MapException carrying the workspace key.
 */
package com.obbelio.map.tools.capturexy;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The customizer for the CaptureXY tool. It provides a form to customize some
 * properties of the tool.
 * 
 */
public class CaptureXYMapToolCustomizer extends
		MapToolCustomizer {

	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/capturexy/CaptureXYService.jsp";
	}

	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		try {
			Workspace workspace = ServerWorkspaceFactory.get((String) request
					.getAttribute("workspaceKey"));

			MapToolInfo mapToolInfo = new CaptureXYMapToolInfo();
			String name = mapToolInfo.getClass().getName();
			String key = "use" + name;
			// A missing parameter means false; otherwise Boolean's string constructor gives true
			// only for "true", ignoring case.
			boolean use = request.getParameter(key) != null ? (new Boolean(
					request.getParameter(key)).booleanValue())
					: false;
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + ""); // save the active property

			
			String targetValue = request
					.getParameter("capturexy.target");
			// An absent target is stored as an empty string, which makes the tool tag fall back to
			// the tool name as the control id.
			workspace.setProperty("com.obbelio.map.tools.capturexy.target",
					targetValue != null ? targetValue : "");

			String hostName = request.getParameter("captureXY.hostName");
			// The host name is overwritten only when the form sends it, so an omitted field keeps
			// the earlier setting.
			if (hostName != null) {
				workspace.setProperty("captureXY.hostName", hostName);
			}

			workspace.saveProperties();
			String path = "/ui/base/edit/design/tools/capturexy/CaptureXYService.jsp";
			response.sendRedirect(request.getContextPath() + path
					+ "?workspaceKey=" + request.getAttribute("workspaceKey")
					+ "&error=ok");
			return;
		} catch (Exception e) {
			throw new MapException((String) request
					.getAttribute("workspaceKey"), e);
		}
	}

}
