package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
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
 * FormBean for removing access persmissions to the session.
 */
public class DeleteClientAccessForm extends ActionForm {

	private static final Log log = LogFactory
			.getLog(DeleteClientAccessForm.class);

	/**
	 * Default constructor
	 */
	public DeleteClientAccessForm() {
	}

	/**
	 * default reset method
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request) {
	}

	/**
	 * validation method for delete access. Verifies the user is the
	 * owner of the session.
	 */
	public ActionErrors validate(ActionMapping mapping,
			HttpServletRequest request) {

		ActionErrors errors = new ActionErrors();
		try {

			// verify the session exists.
			String sessionId = request.getParameter("sessionId");
			request.getParameterValues("param");
			SessionInfoFactory.getSessionInfo(sessionId);

			// verify the caller owns the session
			Principal caller = (Principal) request.getSession().getAttribute(
					"user.principal");

			Acl aclSession = AclFactory.get(StatsDataSource.getDataSource(),
					"pnsSessionInfoAcl", "sessionInfoId", sessionId);

			boolean sessionOwner = aclSession.isOwner(caller);
			if (!sessionOwner)
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
						"deleteAccess.client.error.norights"));

		} catch (Exception e) {
			log.error("", e);
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
					"errors.client.fail"));
		}

		return (errors);
	}
}
