/*
 * A Struts form whose validation decides whether the caller may delete every session listed in the
 * request. For a LOCAL session, its id must appear in the comma-separated list held in the
 * SessionInfoObbelio cookie. For any other session, the caller must own that session's ACL. A
 * caller who owns the workspace ACL and also has the Author role passes whatever those checks
 * find. Any exception produces the generic errors.client.fail message.
 */
package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Role;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.map.session.SessionInfoType;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * validation class for deleting a client session If the session belongs to this
 * client the user can delete it.
 */
public class DeleteClientSessionInfoForm extends ActionForm {

	private static final Log log = LogFactory
			.getLog(DeleteClientSessionInfoForm.class);

	public DeleteClientSessionInfoForm() {

	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();
		try {
			String[] sessionId = request.getParameterValues("sessionId");
			String workspaceKey = request.getParameter("workspaceKey");

			Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
					"pnsProjectsAcl", "workspaceKey", StringUtil
							.decode(workspaceKey));
			Principal caller = (Principal) request.getSession().getAttribute(
					"user.principal");

			// This starts true, and any failed check sets it to false. A failed cookie check keeps
			// looping, while a failed ACL check stops at once.
			boolean sessionOwner = true;

			// With no sessionId parameter, getParameterValues returns null, so this throws and the
			// catch reports errors.client.fail.
			for (int i = 0; i < sessionId.length; i++) {
				SessionInfo sessionInfo = SessionInfoFactory
						.getSessionInfo(sessionId[i]);
				if (sessionInfo != null
						&& sessionInfo.getSessionInfoType().equals(
								SessionInfoType.LOCAL)) {
					Cookie cookie = GetCookieTag.getCookie(request,
							"SessionInfoObbelio");
					String value = StringUtil.decode(cookie.getValue());
					// Wrapping both sides in commas matches whole ids only: with cookie value
					// "12,5", id 1 searches ",12,5," for ",1," and finds nothing, so 1 is not
					// taken as a match for 12.
					if (("," + value + ",").indexOf("," + sessionInfo.getSessionInfoId() + ",") == -1)
						sessionOwner = false;
				} else {
					Acl sessionInfoAcl = AclFactory.get(StatsDataSource
							.getDataSource(), "pnsSessionInfoAcl",
							"sessionInfoId", sessionId[i]);
					if (!sessionInfoAcl.isOwner(caller)) {
						sessionOwner = false;
						break; // the session cannot be deleted
					}
				}
			}

			// Session ownership matters only when the caller is not both the workspace owner and
			// an Author.
			if (!acl.isOwner(caller) || !Role.isUserInRole(caller, "Author")) {
				if (!sessionOwner)
					errors
							.add(ActionErrors.GLOBAL_MESSAGE,
									new ActionMessage(
											"deleteSessionInfo.client.error.noRights"));
			}

		} catch (Exception e) {
			// The exception is logged with an empty message, and the user sees only the generic
			// failure message.
			log.error("", e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"errors.client.fail"));
		}

		return (errors);
	}
}
