/*
 * Prepares the template-selection page for one workspace as a Struts action. It reads the user's
 * preferred locale from the session and resolves the workspace from the "workspaceKey" request
 * parameter. It then builds a TemplateSelector over the OpenLayers skin directory and exposes its
 * template list, current selection, key, root path and localized thumbnail as request attributes
 * before forwarding to "default". Any Throwable is logged and rethrown wrapped in a
 * ServletException.
 */
package com.obbelio.map.edit.design.struts;

import com.obbelio.map.edit.design.TemplateSelector;
import com.obbelio.map.om.ServerTableFactory;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InitTemplateAction extends Action
{
	private static Log log = LogFactory.getLog(SelectTemplateAction.class);
    private ServerTableFactory serverTableFactory= new ServerTableFactory(null);

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request,
			HttpServletResponse response)
			throws ServletException
	{
		try {
	        Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");
	        Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
	        // The selector gets both the web-relative skin prefix and its filesystem location;
	        // getRealPath can return null when the container cannot map the path to disk.
	        TemplateSelector templateSelector = new TemplateSelector(workspace, "js/openlayers/skin/", getServlet().getServletContext().getRealPath("js/openlayers/skin/"));
	        // The selector goes into the session, so it outlives this request, while the values
	        // below are per-request copies for the page.
	        request.getSession().setAttribute("templateSelector", templateSelector);
	        request.setAttribute("templateList", templateSelector.getTemplateList());
	        request.setAttribute("templateName", templateSelector.getSelectedTemplate());
	        request.setAttribute("workspaceKey", templateSelector.getWorkspaceKey());
	        request.setAttribute("templateRootPath", templateSelector.getTemplateRootPath());	        
	        // The locale may be null if the session never had "preferredLocale" set.
	        request.setAttribute("templateThumbnailFilename", templateSelector.getTemplateThumbnailFilename(locale));
			return mapping.findForward("default");
		} catch (Throwable e) {
			log.error("", e);
			throw new ServletException(e);
		}
	}	

}
