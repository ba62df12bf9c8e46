/*
 * Struts action that loads a layer map for display in a frame from an external site. It first
 * requires the session principal, or the anonymous principal, to own the workspace or hold "view"
 * on it. It then runs ShowLayerCommand with the workspace key, the layer parameters and the
 * session locale. The resulting map wrapper is registered in MapStore for the session, and the
 * title and instance key are stored as request attributes for the forward named by the "type"
 * parameter.
 */
package com.obbelio.map.server;

import com.obbelio.acl.AclFactory;
import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.server.admin.ShowLayerCommand;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;
import java.util.Locale;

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
 * <p>
 * Action permettant de charger une carte ShowLayer dans une frame depuis un
 * site externe.
 * </p>
 *  
 */
public class EmbedShowLayerAction extends Action implements
        ServerProtocolString {

    private static final Log log = LogFactory
            .getLog(EmbedShowLayerAction.class);

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // May be null when the session holds no preferred locale; it is passed to the command as
        // is.
        Locale locale = (Locale) request.getSession().getAttribute(
                "preferredLocale");

        String mapInstanceKey = null;

        String workspaceKey = request.getParameter("workspaceKey");

        String[] layerIDs = request.getParameterValues("params");

        Principal principal = (Principal) request.getSession().getAttribute(
                "user.principal");
        if (principal == null) {
            principal = PrincipalImpl.ANONYMOUS;
        }

        // The ACL row is looked up by the decoded workspaceKey, while the command below receives
        // the raw value.
        Acl acl = AclFactory.get(StatsDataSource.getDataSource(),
                "pnsProjectsAcl", "workspaceKey", StringUtil
                        .decode(workspaceKey));
        boolean view = acl.checkPermission(principal, new PermissionImpl(
                "view"));
        // Without ownership or "view" the response is 403, and returning null tells Struts not to
        // forward.
        if (!acl.isOwner(principal) && !view) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }

        try {

            ShowLayerCommand slc = new ShowLayerCommand();

            slc.setWorkspaceKey(workspaceKey);
            slc.setParams(layerIDs);
            slc.setLocale(locale);
            slc.execute();

            // title
            request.setAttribute("title", slc.getTitle());

            // mapWrapper
            MapWrapper mapWrapper = slc.getMapWrapper();
            mapInstanceKey = MapStore.createMapWrapper(mapWrapper,
                    request.getSession()).toString();

        } catch (Exception e) {
            // Failures are only logged, so the forward still happens with a null mapInstanceKey
            // attribute.
            log.error("", e);
        }
        request.setAttribute("mapInstanceKey", mapInstanceKey);

        // The forward is chosen by name from the request's "type" parameter.
        return mapping.findForward(request.getParameter("type"));

    }
}
