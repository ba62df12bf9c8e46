/*
 * Logs the user out by invalidating the session and expiring the login cookie, while carrying the
 * JSTL locale over into a fresh session.
 */
package com.obbelio.mobile;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.jstl.core.Config;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LogoutAction extends Action {

	public LogoutAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// Read before invalidate, which discards the session's attributes; the later getSession()
		// call creates a new session where it is restored.
		Locale locale = (Locale) Config.get(request.getSession(),
				javax.servlet.jsp.jstl.core.Config.FMT_LOCALE);

		request.getSession().invalidate();

		Cookie cookiePass = new Cookie("KMSLA", "deleted");
		cookiePass.setMaxAge(0);

		response.addCookie(cookiePass);

		Config.set(request.getSession(), Config.FMT_LOCALE, locale);

		return null;
	}
}
