/*
 * Fills request attributes for a project's detail page from the workspace found by its encoded
 * key: title, description, a localized date and the owning authors, then forwards to "default".
 */
package com.obbelio.mobile;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MetaAction extends Action {

	public MetaAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		Workspace workspace = ServerWorkspaceFactory
				.get(encodedWorkspaceKey);
		Locale locale = (Locale) request.getSession().getAttribute(
				"preferredLocale");

		request.setAttribute("title", workspace.getTitle());
		request.setAttribute("desc", workspace.getDescription());

		// The "date" property holds epoch milliseconds; Long.parseLong throws when it is missing
		// or not numeric.
		Date date = new Date(Long.parseLong(workspace.getProperty(("date"))));
		DateFormat dmf = DateFormat.getDateInstance(DateFormat.LONG, locale);
		request.setAttribute("date", dmf.format(date));

		// Authors come from the workspace's ACL owners; MobileUtils decodes the key itself, so the
		// encoded form is passed.
		request.setAttribute("authors", MobileUtils
				.getAuthors(encodedWorkspaceKey));

		return mapping.findForward("default");
	}
}
