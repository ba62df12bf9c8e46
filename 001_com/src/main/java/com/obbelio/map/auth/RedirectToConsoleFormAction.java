/*
 * Redirects to the console form or to an error page according to an errorCode left in the session,
 * removing that attribute so it is used only once.
 */
package com.obbelio.map.auth;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RedirectToConsoleFormAction extends Action {
	public ActionForward execute(ActionMapping _mapping, ActionForm _form, HttpServletRequest _request, HttpServletResponse _response) throws ServletException {
		String errorCode = (String)_request.getSession().getAttribute("errorCode");
		// Because the code is removed at once, a later visit with no new code falls through to the
		// error page with errorCode=null.
		_request.getSession().removeAttribute("errorCode");
		String path;

		// Only the exact value default goes to the form page; a value such as cantSeeProject or
		// accountLocked goes to errorPage with that code.
		if (errorCode != null && errorCode.equals("default")) {
			path = _mapping.findForward("formPage").getPath();
			path = path + "?errorCode=default";
		}
		else {
			path = _mapping.findForward("errorPage").getPath();
			path = path + "?errorCode=" + errorCode;
		}

		return new ActionForward(path, true);
	}
}
