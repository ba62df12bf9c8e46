/*
 * Struts action that opens a saved session in a frame for an outside site. It loads the
 * SessionInfo named by the sessionId parameter, builds a MapWrapper from it with the session's
 * preferred locale, and registers the wrapper in the HTTP session through MapStore. The caller
 * must own the session's workspace in pnsProjectsAcl and hold VIEW in pnsSessionInfoAcl, or a 403
 * is sent. On success, the map key, name and description are set as request attributes for the
 * default forward.
 */
package com.obbelio.map.server;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.session.SessionInfo;
import com.obbelio.map.session.SessionInfoFactory;

import java.security.Principal;
import java.security.acl.Acl;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EmbedShowSessionInfoAction extends Action implements
        ServerProtocolString {
    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String sessionInfoId = request.getParameter("sessionId");
        Principal caller = (Principal) request.getSession().getAttribute(
                "user.principal");
        SessionInfo session = SessionInfoFactory.getSessionInfo(sessionInfoId);
        String workspaceKey = session.getWorkspaceKey();
        MapWrapper mapWrapper = session
                .createMapWrapper((Locale) request.getSession().getAttribute(
                        "preferredLocale"));
        String mapInstanceKey = MapStore.createMapWrapper(mapWrapper,
                request.getSession()).toString();
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
                "pnsProjectsAcl", "workspaceKey", workspaceKey);
        boolean projectOwner = acl.isOwner(caller);
        // Unlike the project ACL, this one is keyed by the session info id, so each saved session
        // carries its own view rights.
        Acl sessionInfoAcl = AclFactory.get(StatsDataSource.getDataSource(),
                "pnsSessionInfoAcl", "sessionInfoId", sessionInfoId);
        if (!projectOwner
                || !sessionInfoAcl.checkPermission(caller, Permissions.VIEW)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        request.setAttribute("mapInstanceKey", mapInstanceKey);
        request.setAttribute("sessionName", session.getName());
        // The name also goes into title, the same attribute the layer and table embed actions set.
        request.setAttribute("title", session.getName());
        request.setAttribute("description", session.getDescription());
        return mapping.findForward("default");
    }
}
