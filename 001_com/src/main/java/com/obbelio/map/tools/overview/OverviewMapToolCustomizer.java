/*
 * Saves whether the overview tool is enabled for a workspace, then redirects back to the overview
 * editor page. `getLocalizedPage` resolves a page under the files home directory for the locale
 * stored in the session.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OverviewMapToolCustomizer extends MapToolCustomizer {
	
	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/overview/OverviewService.jsp";
	}
	
	@Override
	public void process(HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {
		try {
			String workspaceKey = request.getParameter("workspaceKey");
			Workspace workspace = ServerWorkspaceFactory
					.get(workspaceKey);
			MapToolInfo mapToolInfo = new OverviewMapToolInfo();
			String name = mapToolInfo.getClass().getName();
			String key;
			boolean use;
			key = "use" + name;
			request.getParameter(key);
			// The checkbox parameter is named `use` followed by the class name. Absent means
			// false, and the `Boolean` constructor yields true only for "true" in any letter case.
			use = request.getParameter(key) != null ? new Boolean(request
					.getParameter(key)).booleanValue() : false;
			// The flag is stored as "true" or "false" under `tool.<class name>.use` and persisted
			// by `saveProperties`.
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");
			workspace.saveProperties();

			response.sendRedirect(request.getContextPath()
					+ "/" + getJSPEditor() + "?workspaceKey="
					+ request.getAttribute("workspaceKey") + "&error=ok");
		} catch (Exception e) {
			// Any failure, including an unknown workspace, is rethrown as a `MapException`
			// carrying the `workspaceKey` request attribute.
			throw new MapException((String) request
					.getAttribute("workspaceKey"), e);
		}
	}
	
	public String getLocalizedPage(String page,HttpServletRequest request, HttpServletResponse response){
		// The locale comes from the `preferredLocale` session attribute and may be null if it was
		// never set.
		Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");		
		String contextPath = Tools.getString("filesHome");		
		return LocaleUtil.find(locale, contextPath,page);
	}
	
}
