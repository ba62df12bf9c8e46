/*
 * Handles a login request from the mobile client and replies with a plain "true" or "false" body.
 * It looks up the profile by login and compares the stored password with a digest of the submitted
 * one. On a match it sets a long-lived cookie holding the login and a digest of the stored hash,
 * then puts a principal in the session.
 */
package com.obbelio.mobile;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.security.Profile;
import com.obbelio.util.StringUtil;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends Action {

	private final static Log log = LogFactory.getLog(LoginAction.class);

	public LoginAction() {
		super();
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String login = request.getParameter("login");
		String password = request.getParameter("password");
		boolean correct = false;
		try {

			Profile profile = Profile.findByLogin(login);
			if (profile != null
					&& profile.getPassword().equals(StringUtil.digest(password))) {
				// the cookie that logs the user back in (SetPrincipalFilter) holds no password
				Cookie cookiePass = new Cookie("KMSLA", StringUtil.encode(login
						+ "\u00b1" + StringUtil.digest(profile.getPassword())));
				// Integer.MAX_VALUE / 16 gives 134217727 seconds, roughly 4.25 years.
				cookiePass.setMaxAge(Integer.MAX_VALUE / 16);

				response.addCookie(cookiePass);
				correct = true;
				request.getSession().setAttribute("user.principal",
						new PrincipalImpl(login));
			}
		} catch (Exception e) {
			// Any failure during lookup or digest is logged and leaves correct false, so the
			// client still gets "false".
			log.error("", e);
		}
		response.getWriter().print(correct);
		// A null forward ends the request here, since the response body is already written.
		return null;
	}
}
