/*
 * A Struts action that grants principals permissions on one session. It runs AddAccessCommand
 * against the pnsSessionInfoAcl table, keyed by sessionInfoId. It then writes an operation log
 * entry and redirects to the "default" forward. The redirect's query string carries the session
 * id, an ok/fail status and, if one was sent, the workspace key.
 */
package com.obbelio.map.session.ui;

import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.security.AddAccessCommand;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for 'Share' or Add Access feature of session manager. The data for
 * sharing are in a from AddAccessForm.
 */
public class AddAccessAction extends Action implements Constants {

	/**
	 * Executes the action calls the AddAccessCommand to modify the acls.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws ServletException {

		Principal caller = (Principal) request.getSession().getAttribute(
				"user.principal");
		String workspaceKey = request.getParameter("workspaceKey");
		String sessionId = request.getParameter("sessionId");

		String error = "ok";

		try {
			SessionInfo mws = SessionInfoFactory.getSessionInfo(sessionId);
			AddAccessCommand cmd = new AddAccessCommand();

			// add the command parameters
			cmd.setCaller(caller);
			cmd.setTableAcl("pnsSessionInfoAcl");
			cmd.setKeyName("sessionInfoId");
			cmd.setKeyValue(sessionId);

			String[] principals = request.getParameterValues("principals");
			cmd.setPrincipals(principals);

			String[] permissions = request.getParameterValues("permissions");
			cmd.setPermissions(permissions);

			cmd.execute(); // call the command

			// The status becomes "fail" when the command reports it did not complete, or when
			// either parameter array is absent, even though the command was still run.
			if (!cmd.isOpertionCompleted() || permissions == null
					|| principals == null) {
				error = "fail";
			}

			// The log entry uses the workspace key stored on the session, not the workspaceKey
			// request parameter.
			log(request, caller, mws.getWorkspaceKey(), sessionId, error);

		} catch (Exception e) {
			// Any failure, including one during logging, ends in a ServletException instead of a
			// redirect.
			throw new ServletException(e);
		}

		// generates the result page
		String path = mapping.findForward("default").getPath();

		// The status is not encoded because it is only ever "ok" or "fail". A null sessionId makes
		// encode return null, which string concatenation turns into the text "null".
		path += "?sessionId=" + encode(sessionId) + "&error=" + error;
		if (workspaceKey != null)
			path += "&workspaceKey=" + encode(workspaceKey);
		// The true argument makes this a redirect rather than a forward.
		return new ActionForward(path, true);

	}

	/**
	 * Logs the add permissions operation.
	 */
	private void log(HttpServletRequest request, Principal caller,
			String workspaceKey, String sessionId, String error) {

		OperationLogger operationLogger = OperationLogger.getLogger();
		String doneActions = "";
		// The arrays are read from the request again instead of being passed in, so the log
		// records the raw request values.
		String[] principals = request.getParameterValues("principals");
		String[] permissions = request.getParameterValues("permissions");

		String info = "SessionId : " + sessionId;

		operationLogger.log("AddSessionPermissions", caller, workspaceKey,
				info, "none", ("ok".equals(error)) ? "yes" : "no", request
						.getRemoteAddr(), request.getRemoteUser(), request
						.getHeader("HOST"), request.getHeader("REFERER"),
				principals, permissions);
	}

	/**
	 * Encodes a value for use in a query string.
	 */
	private static String encode(String value) throws ServletException {
		if (value == null)
			return null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch below is not
			// expected to run.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ServletException(e);
		}
	}

}
