/*
 * Struts form whose validate gates DeleteSessionInfoAction: the caller must own the workspace
 * named in the request and hold the Author role, and must also own the workspace of each session
 * being deleted. A failed permission check adds a noRights message. Any exception is logged and
 * turned into a generic failure message, and either message makes Struts return to the input
 * instead of running the action. The form keeps no state of its own.
 */
package com.obbelio.map.session.ui;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Role;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DeleteSessionInfoForm extends ActionForm {

    private static final Log log = LogFactory.getLog(DeleteSessionInfoForm.class);

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        try {

            String[] sessionIds = request.getParameterValues("sessionId");
            String workspaceKey = request.getParameter("workspaceKey");
            // The workspace key arrives encoded and is decoded before the ACL lookup, while
            // session workspace keys below are used as stored.
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey",
                StringUtil.decode(workspaceKey));
            Principal caller = (Principal) request.getSession().getAttribute("user.principal");

            // Both conditions are required, so a workspace owner without the Author role is
            // refused.
            boolean allowed = acl.isOwner(caller) && Role.isUserInRole(caller, "Author");
            // When no sessionId is sent, only the workspace ownership and role check decides.
            if (allowed && sessionIds != null) {
                // The loop stops at the first session whose workspace the caller does not own; ids
                // that resolve to no session are skipped and leave allowed unchanged.
                for (int i = 0; i < sessionIds.length && allowed; i++) {
                    SessionInfo si = SessionInfoFactory.getSessionInfo(sessionIds[i]);
                    if (si != null) {
                        Acl sessionWorkspaceAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl",
                            "workspaceKey", si.getWorkspaceKey());
                        allowed = sessionWorkspaceAcl.isOwner(caller);
                    }
                }
            }

            if (!allowed) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("deleteSessionInfo.error.noRights"));
            }

        } catch (Exception e) {
            log.error("", e);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.fail"));
        }
        return errors;
    }
}
