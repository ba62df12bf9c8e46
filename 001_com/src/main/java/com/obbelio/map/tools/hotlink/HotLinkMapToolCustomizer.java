/*
 * Stores whether the hotlink tool is enabled for the workspace named by the request attribute
 * workspaceKey, then redirects the browser back to the tool's editor page. getJSPEditor gives both
 * that page's path and the redirect target.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HotLinkMapToolCustomizer extends MapToolCustomizer {
	/* (non-Javadoc)
	 * @see com.obbelio.map.tools.MapToolCustomizer#getJSPEditor()
	 */
	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/hotlink/HotLinkService.jsp";
	}
	/* (non-Javadoc)
	 * @see com.obbelio.map.tools.MapToolCustomizer#process(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// the tooltips' settings are saved by the command; here whether the tool is used, then back to its page
		String workspaceKey = (String) request.getAttribute("workspaceKey");
		try {
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			String name = HotLinkMapToolInfo.class.getName();
			// The key is "tool." plus the HotLinkMapToolInfo class name plus ".use".
			// Boolean.valueOf is true only for "true" in any letter case, so an absent parameter
			// stores "false".
			workspace.setProperty("tool." + name + ".use", Boolean.valueOf(request.getParameter("use" + name)) + "");
			workspace.saveProperties();
		} catch (Exception e) {
			// A failure to look up, set or save becomes a MapException carrying the workspace key,
			// so no redirect is sent.
			throw new MapException(workspaceKey, e);
		}
		response.sendRedirect(request.getContextPath() + "/" + getJSPEditor() + "?workspaceKey=" + workspaceKey + "&error=ok");
	}

}
