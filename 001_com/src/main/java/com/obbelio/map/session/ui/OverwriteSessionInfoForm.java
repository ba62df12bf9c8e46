/*
 * Grants or denies overwriting a saved session during Struts validation. A LOCAL session needs its
 * id listed in a cookie. Any other session, including one the factory returns as null, needs the
 * principal stored in the HTTP session to own the session ACL. A denial or any exception adds a
 * global error message instead of leaving the error set empty.
 */
package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.map.session.SessionInfoType;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.StringTokenizer;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class OverwriteSessionInfoForm extends ActionForm {
	private static final Log log = LogFactory.getLog(OverwriteSessionInfoForm.class);

	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		try {
			String sessionId = request.getParameter("sessionId");

			SessionInfo sessionInfo = SessionInfoFactory.getSessionInfo(sessionId);
			Acl sessionAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSessionInfoAcl", "sessionInfoId", sessionId);
	    	Principal caller = (Principal) request.getSession().getAttribute("user.principal");
			// Starts true and is cleared only by a failing check, so the no-rights message appears
			// only when a branch denies ownership.
			boolean sessionOwner = true;
			if(sessionInfo != null && sessionInfo.getSessionInfoType().equals(SessionInfoType.LOCAL)){
			    Cookie sessionCookie = GetCookieTag.getCookie(request, "SessionInfoObbelio");
			    // A missing cookie becomes an empty string, which yields no tokens in
			    // containsSessionId and so denies ownership.
			    String cookieSessionId = sessionCookie == null ? "" : StringUtil.decode(sessionCookie.getValue());
				if(!containsSessionId(cookieSessionId, sessionInfo.getSessionInfoId() + "")){
					sessionOwner = false;
				}
			}else{
				// With no logged-in principal there is nothing to match against the ACL, so the
				// caller counts as a non-owner.
				if (caller != null) {
					sessionOwner = sessionAcl.isOwner(caller);
				} else {
					sessionOwner = false;
				}
			}
			if (!sessionOwner) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("saveSessionInfo.error.noRights"));
			}
		} catch (Exception e) {
			log.error("", e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.fail"));
		}
		
		return errors;
	}

	/**
	 * Splits on commas and trims each token before an exact string match. For example, a decoded
	 * cookie of "12, 7" with session id "7" gives the tokens "12" and " 7", and the trimmed second
	 * token matches.
	 */
	private boolean containsSessionId(String cookieSessionIds, String sessionId) {
		StringTokenizer st = new StringTokenizer(cookieSessionIds, ",");
		while (st.hasMoreTokens()) {
			if (st.nextToken().trim().equals(sessionId)) {
				return true;
			}
		}
		return false;
	}

}
