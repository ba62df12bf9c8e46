/*
 * Saves the find tool's authoring settings for a workspace and sends the browser back to the
 * configuration page. process first runs SaveViewListCommand on the workspace named by the
 * workspaceKey request attribute. It then stores the tool's enabled flag under
 * "tool.<FindMapToolInfo class name>.use", read from the "use<class name>" parameter, and saves
 * the workspace properties. Any failure is logged and rethrown as a ServletException.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.nv.server.SaveViewListCommand;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindMapToolCustomizer extends MapToolCustomizer {
	private static final Log log = LogFactory.getLog(FindMapToolCustomizer.class);
	public String getJSPEditor() {
		return "ui/base/author/find/ToolConfigService.jsp";
	}
	
	public void process(HttpServletRequest request,HttpServletResponse response) throws IOException, ServletException {
		try {
			String workspaceKey = (String)request.getAttribute("workspaceKey");
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
			SaveViewListCommand cmd = new SaveViewListCommand();
			cmd.setRequest(request);
			cmd.setWorkspace(workspace);
			cmd.execute();
			MapToolInfo mapToolInfo = new FindMapToolInfo();
			String name = mapToolInfo.getClass().getName();
			String key = "use"+name;
			// An absent parameter gives false, and Boolean(String) is true only for "true"
			// ignoring case, so "yes" also gives false.
			boolean use = (request.getParameter(key)!=null)?(new Boolean(request.getParameter(key)).booleanValue()):(false);
			key = "tool."+name+".use";
			workspace.setProperty(key,use+"");
			
			mapToolInfo = new FindMapToolInfo();
			name = mapToolInfo.getClass().getName();
			key = "use"+name;
			use = (request.getParameter(key)!=null)?(new Boolean(request.getParameter(key)).booleanValue()):(false);
			key = "tool."+name+".use";
			workspace.setProperty(key,use+"");
			// Runs after both setProperty calls, so the flags are persisted together.
			workspace.saveProperties();
			
			Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");
			Tools.getString("filesHome");
			String path = "/ui/base/author/find/ToolConfigService.jsp";
			// The redirect carries the workspace key back, plus error=ok.
			response.sendRedirect(request.getContextPath() + path +"?workspaceKey=" + request.getAttribute("workspaceKey") + "&error=ok");
		} catch (Exception e) {
			log.error(e);
			throw new ServletException(e);
		}
	}
}
