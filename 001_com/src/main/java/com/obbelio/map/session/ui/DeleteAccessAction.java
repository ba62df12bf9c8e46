package com.obbelio.map.session.ui;

import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.security.DeleteAccessCommand;
import com.obbelio.map.security.LastOwnerException;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.util.StringUtil;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for removing access permissions to the params passed on the request.
 * The request must have the "params" values set to the principals that will
 * have their permissions removed for a session. This action uses the
 * table pnsSessionInfoAcl which key sessionInfoId is set to the session id
 * requested.
 */
public class DeleteAccessAction extends Action implements Constants {

	private static final Log log = LogFactory.getLog(DeleteAccessAction.class);

	/**
	 * Executes the command
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		Principal caller = (Principal) request.getSession().getAttribute(
				"user.principal");
		String sessionId = request.getParameter("sessionId");

		String error = "ok";

		ActionForward actionForward = null;
		try {
			// get the params
			SessionInfo mws = SessionInfoFactory.getSessionInfo(sessionId);

			DeleteAccessCommand cmd = new DeleteAccessCommand();
			String[] targets = request.getParameterValues("params");
			String targetPrincipals = "";

			cmd.setCaller(caller);
			cmd.setPrincipals(targets);
			cmd.setTableAcl("pnsSessionInfoAcl");
			cmd.setKeyName("sessionInfoId");
			cmd.setKeyValue(sessionId);

			try {
				cmd.execute();
			} catch (LastOwnerException e) {
				log.error("", e);
				error = "fail";
			}

			log(request, caller, mws.getWorkspaceKey(), sessionId, error);

			// builds the resulting page
			String path = mapping.findForward("default").getPath();

			path += "?workspaceKey=" + StringUtil.encode(mws.getWorkspaceKey())
					+ "&sessionId=" + sessionId + "&error=" + error;
			actionForward = new ActionForward(path, true);

		} catch (Exception e) {
			throw new ServletException(e);
		}

		return (actionForward);
	}

	/**
	 * Logs the action
	 */
	private void log(HttpServletRequest request, Principal caller,
			String workspaceKey, String sessionId, String error) {

		OperationLogger operationLogger = OperationLogger.getLogger();
		String doneActions = "";
		String[] principals = request.getParameterValues("params");
		String[] permissions = request.getParameterValues("permissions");

		String info = "SessionId : " + sessionId;

		operationLogger.log("DeleteSessionPermissions", caller,
				workspaceKey, info, "none", ("ok".equals(error)) ? "yes"
						: "no", request.getRemoteAddr(), request.getRemoteUser(),
				request.getHeader("HOST"), request.getHeader("REFERER"),
				principals, permissions);
	}

}
