/*
 * Changes which permissions a principal holds on a saved map session, then sends the browser back
 * to the access page. The request's principal and permissions are passed to a command that updates
 * the session ACL table for the given sessionId. After a normal run, the outcome is recorded in
 * the operation log. In every case that does not throw, the client is redirected with the
 * sessionId, an ok or fail error code, and the workspaceKey when one was sent.
 */
package com.obbelio.map.session.ui;

import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.security.LastOwnerException;
import com.obbelio.map.security.ModifyAccessCommand;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyAccessAction extends Action implements Constants {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws ServletException {

        Principal caller = (Principal) request.getSession().getAttribute("user.principal");
        String workspaceKey = request.getParameter("workspaceKey");
        String sessionId = request.getParameter("sessionId");
        String error = "ok";
        try {
            SessionInfo mws = SessionInfoFactory.getSessionInfo(sessionId);
            ModifyAccessCommand cmd = new ModifyAccessCommand();
            String[] permissions = request.getParameterValues("permissions");
            String permissionsList = "";
            cmd.setCaller(caller);
            cmd.setPrincipal(request.getParameter("principal"));
            cmd.setPermissions(permissions);
            cmd.setTableAcl("pnsSessionInfoAcl");
            cmd.setKeyName("sessionInfoId");
            cmd.setKeyValue(sessionId);
            cmd.execute();
            // The result is "ok" only if the command reports that the operation completed.
            error = cmd.isOperationCompleted() ? "ok" : "fail";

            // Logging uses the workspace key stored on the session, not the request parameter.
            log(request, caller, mws.getWorkspaceKey(), sessionId, error);
        } catch (LastOwnerException loe) {
            error = "fail";
        } catch (Exception e) {
            throw new ServletException(e);
        }

        String path = mapping.findForward("default").getPath();
        // For example, sessionId 7 with a failed change and no workspaceKey appends
        // "?sessionId=7&error=fail".
        path += "?sessionId=" + sessionId + "&error=" + error + (workspaceKey == null ? "" : "&workspaceKey=" + workspaceKey);
        // The second argument makes the forward a client redirect.
        return new ActionForward(path, true);
    }

    private void log(HttpServletRequest request, Principal caller, String workspaceKey, String sessionId, String error) {

        OperationLogger operationLogger = OperationLogger.getLogger();

        String doneActions = "";

        String[] principals = request.getParameterValues("principal");
        String[] permissions = request.getParameterValues("permissions");

        String info = "SessionId : " + sessionId;

        // The success column is "yes" only when the result was "ok"; the raw principal and
        // permission arrays are logged as sent.
        operationLogger.log("ModifySessionPermissions", caller, workspaceKey, info, "none", "ok".equals(error) ? "yes" : "no",
            request.getRemoteAddr(), request.getRemoteUser(), request.getHeader("HOST"), request.getHeader("REFERER"),
            principals, permissions);
    }
}
