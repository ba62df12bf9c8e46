/*
 * Deletes every session info whose id arrives in the repeated sessionId parameter, acting as the
 * principal stored in the HTTP session, then writes one operation-log entry and redirects back to
 * the default forward. DeleteSessionInfoForm.validate checks ownership before this runs, so
 * execute makes no permission checks of its own. Any failure while loading, deleting or logging is
 * rethrown inside a ServletException, so the redirect is built only after every deletion has
 * succeeded.
 */
package com.obbelio.map.session.ui;

import com.obbelio.jsptags.GetCookieTag;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.net.URLEncoder;
import java.security.Principal;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DeleteSessionInfoAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        String workspaceKey = request.getParameter("workspaceKey");
        String mapInstanceKey = request.getParameter("mapInstanceKey");
        Principal caller = (Principal) request.getSession().getAttribute("user.principal");
        String[] sessionId = request.getParameterValues("sessionId");
        GetCookieTag.getCookie(request, "SessionInfoObbelio");
        String error = "ok";

        try {
            SessionInfo si;
            // Each id is loaded and deleted in turn; if one fails, those already deleted stay
            // deleted and the rest are skipped.
            for (int i = 0; i < sessionId.length; i++) {
                si = SessionInfoFactory.getSessionInfo(sessionId[i]);
                si.delete(caller);
            }
            // Logged once for the whole batch, after the loop, so a failed deletion leaves no log
            // entry.
            log(request, caller, workspaceKey, sessionId, error);
        } catch (Exception e) {
            throw new ServletException(e);
        }

        String path = mapping.findForward("default").getPath();
        // error is always "ok" at this point because failures have already thrown; workspaceKey
        // and mapInstanceKey are appended exactly as received, without URL encoding.
        path += "?workspaceKey=" + workspaceKey + "&mapInstanceKey=" + mapInstanceKey + "&error=" + error;

        String bmi = request.getParameter("baseMapInfo");

        // baseMapInfo is passed on only when present and non-empty, and it is URL-encoded in UTF-8
        // because it is free text.
        if (bmi != null && bmi.length() > 0) {
            path += "&baseMapInfo=" + URLEncoder.encode(bmi, "UTF-8");
        }

        // The true flag makes Struts send a client redirect rather than a server-side forward.
        return new ActionForward(path, true);
    }

    private void log(HttpServletRequest request, Principal caller, String workspaceKey, String[] sessionId, String error) {

        OperationLogger operationLogger = OperationLogger.getLogger();

        String doneActions = "";

        String info = "SessionId : ";
        // Joins the ids with ", ", so ids 4 and 9 give "SessionId : 4, 9".
        for (int i = 0; i < sessionId.length; i++) {
            if (i != 0) {
                info += ", ";
            }
            info += sessionId[i];
        }

        operationLogger.log("DeleteSession", caller, workspaceKey, info, "ok".equals(error) ? "yes" : "no", request.getRemoteAddr(),
            request.getHeader("HOST"), request.getHeader("REFERER"));
    }

}
