/*
 * Sends every request to the default forward without reading the request or touching the session.
 */
package com.obbelio.map.auth;

import com.obbelio.map.log.Constants;
import com.obbelio.map.server.ServerProtocolString;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class NavigatorLogoutAction extends Action implements Constants, ServerProtocolString {
	/**
	 * The returned forward keeps whatever redirect setting the mapping configures, unlike the
	 * sibling actions that build their own redirects.
	 */
	public ActionForward execute(ActionMapping _mapping, ActionForm _form, HttpServletRequest _request, HttpServletResponse _response) throws ServletException {
		// Send on the forward
		return _mapping.findForward("default");
	}
}
