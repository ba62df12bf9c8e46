/*
 * Redirects to the embed form page, passing on the request's errorCode parameter, or default when
 * it is absent.
 */
package com.obbelio.map.auth;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RedirectToEmbedFormAction extends Action {
	public ActionForward execute(ActionMapping _mapping, ActionForm _form, HttpServletRequest _request, HttpServletResponse _response) throws ServletException {
		String errorCode = _request.getParameter("errorCode");
		String path = _mapping.findForward("formPage").getPath();

		if (errorCode == null) {
			path = path + "?errorCode=default";
		}
		else {
			// The value is appended as received, so an empty parameter yields ?errorCode= with no
			// value.
			path = path + "?errorCode=" + errorCode;
		}

		return new ActionForward(path, true);
	}
}
