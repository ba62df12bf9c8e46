/*
 * Supplies the tool's editor page path, and resolves a page for the session's preferredLocale
 * under the filesHome setting. It also reads boolean tool settings from a workspace; process does
 * nothing.
 */
package com.obbelio.map.tools.overviewadvanced;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.servlets.LocaleUtil;
import com.obbelio.util.Tools;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OverviewAdvancedMapToolCustomizer extends MapToolCustomizer {
	
	private static final Log log =
		LogFactory.getLog(OverviewAdvancedMapToolCustomizer.class);
	
	public String getJSPEditor() {
		return "ui/base/author/edit/design/overviewadvanced/OverviewAdvancedMapToolCustomizer.do";
	}

	public void process(HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		
	}
	
	public String getLocalizedPage(String page, HttpServletRequest request, HttpServletResponse response) {
		// If the session has no preferredLocale, null is passed on to LocaleUtil.find.
		Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
		String filesHome = Tools.getString("filesHome");
		return LocaleUtil.find(locale, filesHome, page);
	}
	
	public static boolean getBooleanProperty(Workspace workspace, String propName) {
		boolean value = false;
		// For propName "visible", the key is
		// "tool.com.obbelio.map.tools.overviewadvanced.OverviewAdvancedMapToolInfoOLD.visible". An
		// absent property gives false. Otherwise only "true", in any case, gives true.
		if(workspace.getProperty("tool"+"."+
				OverviewAdvancedMapToolInfoOLD.class.getName()+"."+propName)!=null ) {
			value = new Boolean(workspace.getProperty("tool"+"."+
				OverviewAdvancedMapToolInfoOLD.class.getName()+"."+propName) );
		}
		return value;
	}

}
