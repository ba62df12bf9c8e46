package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Form bean for the 'Share' or Add Access feature. The validate() method checks
 * that the caller owns the session.
 */
public class AddAccessForm extends ActionForm {

	private static final Log log = LogFactory.getLog(AddAccessForm.class);

	/**
	 * Defaut constructor
	 */
	public AddAccessForm() {
	}

	/**
	 * default reset method
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * Does the validation for sharing a session. It checks that the shared
	 * session exists and that the user owns the session.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();
		try {

			String sessionId = request.getParameter("sessionId");
			SessionInfo mws = SessionInfoFactory.getSessionInfo(sessionId);

			AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl",
					"workspaceKey", mws.getWorkspaceKey());
			Principal caller = (Principal) request.getSession().getAttribute(
					"user.principal");

			// verify the caller owns the session
			Acl sessionAcl = AclFactory.get(StatsDataSource.getDataSource(),
					"pnsSessionInfoAcl", "sessionInfoId", sessionId);
			boolean sessionOwner = sessionAcl.isOwner(caller);
			if (!sessionOwner)
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"addAccess.error.norights"));

		} catch (Exception e) {
			log.error("", e);
			errors
					.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
							"errors.fail"));
		}

		return (errors);
	}
}
