/*
 * Struts action that shows one or more shared tables in a frame for an external site. Each
 * pathname from the "params" values, prefixed with the optional root, must grant "use" to the
 * session principal or the anonymous principal. ShowTableCommand then builds a map wrapper, which
 * is registered in MapStore for the session. The title and instance key become request attributes
 * for the forward named by "type". Any failure ends in a ServletException instead of a forward.
 */
package com.obbelio.map.server;

import com.obbelio.acl.PermissionImpl;
import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.db.SharedTable;
import com.obbelio.map.server.admin.ShowTableCommand;

import java.io.IOException;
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
 * <p>
 * Action permettant de charger une table dans une frame depuis un site externe.
 * </p>
 *  
 */
public class EmbedShowTableAction extends Action implements
        ServerProtocolString {

    private static final Log log = LogFactory
            .getLog(EmbedShowTableAction.class);

    /**
     * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping,
     *      org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String mapInstanceKey = null;

        // Each "params" value is a table pathname, relative to root when root is given.
        String[] pathnames = request.getParameterValues("params");
        String root = request.getParameter("root");

        Principal principal = (Principal) request.getSession().getAttribute(
                "user.principal");
        if (principal == null) {
            principal = PrincipalImpl.ANONYMOUS;
        }

        // verification des parametres
        if (pathnames == null) {
            // With no "params" at all the request fails before any permission check.
            throw new ServletException(new RuntimeException("Wrong parameters"));
        }

        try {
            // verification de l'acces a chaque table
            for (int i = 0; i < pathnames.length; i++) {
                String pathname = pathnames[i];
                if (root != null) {
                    // For example, root "data" and parameter "roads" are checked as "data/roads".
                    pathname = root + "/" + pathnames[i];
                }
                // Every table must grant "use". The first refusal raises an exception, which the
                // catch below logs and wraps again, so no command runs.
                boolean use = SharedTable.checkPermission(pathname, principal,
                        new PermissionImpl("use"));
                if (!use) {
                    throw new ServletException(
                            new RuntimeException(
                                    "No right to see all tables selected"));
                }
            }

            ShowTableCommand stc = new ShowTableCommand();

            // The command gets the unprefixed names and the root separately, not the joined paths
            // checked above.
            stc.setParams(pathnames);
            stc.setRoot(root);
            stc.execute();

            // title
            request.setAttribute("title", stc.getTitle());

            // mapWrapper
            MapWrapper mapWrapper = stc.getMapWrapper();
            mapInstanceKey = MapStore.createMapWrapper(mapWrapper,
                    request.getSession()).toString();

        } catch (Exception e) {
            // Errors are logged and then rethrown, so the action never forwards with a missing map
            // instance.
            log.error("", e);
            throw new ServletException(e);
        }

        // Set only after the command and registration succeeded, so the value is never null here.
        request.setAttribute("mapInstanceKey", mapInstanceKey);

        return mapping.findForward(request.getParameter("type"));
    }
}
