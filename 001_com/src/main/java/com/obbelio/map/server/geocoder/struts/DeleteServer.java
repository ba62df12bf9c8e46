/*
 * Struts action that deletes the geocoder server named by the serverId request parameter, then
 * records the outcome through OperationLogger under the session's principal. Any failure is caught
 * and turned into a global Struts error message stored in the session. The action forwards to the
 * "default" path whether or not the delete succeeded.
 */
package com.obbelio.map.server.geocoder.struts;

import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.server.geocoder.GeocoderServerFactory;
import com.obbelio.map.server.geocoder.MapMarkerServer;

import java.io.IOException;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/*
 * Deletes a geocoder server.
 */
public class DeleteServer extends Action {
    private static final Log log = LogFactory.getLog(DeleteServer.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        ActionForward forward = null;
        log.debug(".perform");

        // Read from the session as is and passed to the logger, so it may be null if no principal
        // was stored.
        Principal caller = (Principal) request.getSession().getAttribute("user.principal");

        boolean error_op = false;
        String error = "ok";

        String serverID = request.getParameter("serverId");

        try {
            log.debug("serverID=" + serverID);
            // If the lookup returns null, delete() throws NullPointerException; a server of
            // another type throws ClassCastException. Both are caught below and reported as the
            // delete error.
            MapMarkerServer server = (MapMarkerServer) GeocoderServerFactory.findServerByID(serverID);
            server.delete();

        } catch (Exception ex) {
            log.error(ex);

            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("action.error.delete.server"));
            // Stored in the session rather than the request, so the message remains available when
            // the forward is a redirect.
            request.getSession().setAttribute("org.apache.struts.action.ERROR", errors);
            error_op = true;
            error = "fail";
        }

        forward = mapping.findForward("default");
        String path = forward.getPath();
        logOperation(caller, serverID, error_op);

        // Builds a new unnamed ActionForward with the configured path, redirect flag and
        // context-relative flag of the default forward.
        return new ActionForward(null, path, forward.getRedirect(), forward.getContextRelative());
    }

    private void logOperation(Principal principal, String id, boolean error) {

        Map map = new HashMap();
        // String concatenation turns a missing serverId into the text "null" in the log map.
        map.put("id", id + "");
        OperationLogger ol = new OperationLogger();
        // Logs "yes" when the delete succeeded and "no" when it failed.
        ol.log("Delete Geocoder Server ", principal, !error ? "yes" : "no", map);
    }
}
