/*
 * Handles a template choice posted from the form by updating the TemplateSelector kept in the
 * session. An empty name restores the default selection and any other name is saved as the
 * selection. The selector's list, selection, workspace key, root path and locale-specific
 * thumbnail are then copied into request attributes for the "default" forward. Any Throwable is
 * logged and rethrown as a ServletException.
 */
package com.obbelio.map.edit.design.struts;

import com.obbelio.map.edit.design.TemplateSelector;
import com.obbelio.map.om.ServerTableFactory;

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
import org.apache.struts.validator.DynaValidatorForm;

public class SelectTemplateAction extends Action {
	private static Log log = LogFactory.getLog(SelectTemplateAction.class);

	private ServerTableFactory serverTableFactory = new ServerTableFactory(null);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			                     HttpServletResponse response) throws ServletException {
		try {
			DynaValidatorForm df = (DynaValidatorForm) form;
			// The selector must already be in the session under "templateSelector"; if it is
			// absent, the calls below throw and the catch wraps the error.
			TemplateSelector templateSelector = (TemplateSelector) request.getSession().getAttribute("templateSelector");
			String templateName = df.getString("templateName");
			
			// if the template name is left empty, reload the previous
			// template
			if (templateName.equals("")) {
				// An empty template name means no choice was made, so the earlier default
				// selection is restored instead of saving "".
				templateSelector.restoreDefaultSelection();
			}
			else {
				templateSelector.saveSelection(templateName);
			}

			// The preferred locale is read from the session and may be null; it is passed
			// unchanged to the thumbnail lookup.
			Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
			// load request information required to display the page
			request.setAttribute("templateList", templateSelector.getTemplateList());
			request.setAttribute("templateName", templateSelector.getSelectedTemplate());
			request.setAttribute("workspaceKey", templateSelector.getWorkspaceKey());
			request.setAttribute("templateRootPath", templateSelector.getTemplateRootPath());
			request.setAttribute("templateThumbnailFilename", templateSelector.getTemplateThumbnailFilename(locale));

			// load the action forward
			return mapping.findForward("default");
		}
		// catch all exceptions
		catch (Throwable e) {
			// log the problem
			log.error("", e);
			// Throwable is caught so that errors as well as exceptions reach the container wrapped
			// in a ServletException, after being logged.
			throw new ServletException(e);
		}
	}
}
