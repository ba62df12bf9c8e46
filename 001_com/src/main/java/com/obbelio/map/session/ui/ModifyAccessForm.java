/*
 * Struts form whose validate lets ModifyAccessAction run only for an owner of the session in the
 * session ACL. A non-owner gets a norights message. Any exception, including the one thrown when
 * the session id resolves to no session info, is logged and reported as a generic failure.
 */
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

public class ModifyAccessForm extends ActionForm {

    private static final Log log = LogFactory.getLog(ModifyAccessForm.class);

    public void reset(ActionMapping mapping, HttpServletRequest request) {
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        try {

            String sessionId = request.getParameter("sessionId");
            SessionInfo mws = SessionInfoFactory.getSessionInfo(request.getParameter("sessionId"));

            AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", mws.getWorkspaceKey());

            Principal caller = (Principal) request.getSession().getAttribute("user.principal");
            Acl sessionAcl = AclFactory.get(StatsDataSource.getDataSource(), "pnsSessionInfoAcl", "sessionInfoId", sessionId);

            // Only session ownership counts here; ownership of the workspace plays no part.
            boolean sessionOwner = sessionAcl.isOwner(caller);

            if (!sessionOwner) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("modifyAccess.error.norights"));
            }

        } catch (Exception e) {
            log.error("", e);
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("errors.fail"));
        }

        return errors;
    }
}
