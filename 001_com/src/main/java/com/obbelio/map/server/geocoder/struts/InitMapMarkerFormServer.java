/*
 * Struts action that prepares the session's "mapMarkerForm" for showing or editing a Map Marker
 * server. Without a serverId parameter it builds a default server from the factory and prefixes
 * that server's URL with the request's base href. With a serverId it looks the server up and
 * rejects a missing one. The form receives the server and the session's preferred locale,
 * replacing any earlier form, before the action forwards to the default path.
 */
package com.obbelio.map.server.geocoder.struts;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.map.server.geocoder.GeocoderServerFactory;
import com.obbelio.map.server.geocoder.MapMarkerServer;

import java.io.IOException;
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

/*
 * Finds a server by ID, or creates a default one when no ID is given,
 * and prepares it for the edit/display form.
 */
public class InitMapMarkerFormServer extends Action {

    private static final Log log = LogFactory.getLog(InitMapMarkerFormServer.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        ActionForward forward = null;
        log.debug(".perform");

        String serverID = request.getParameter("serverId");

        try {
            MapMarkerServer server = null;
            log.debug("serverID=" + serverID);

            //find the server based on the ID.
            if (serverID == null) {
                server = (MapMarkerServer) GeocoderServerFactory.createDefault("MapMarker");
                // Joins the base href, a slash and the default server's stored URL, so that URL is
                // expressed relative to this application's base.
                server.setServerURL(SetBaseHREFTag.getBaseHREF(request) + "/" + server.getServerURL());
            } else {
                server = (MapMarkerServer) GeocoderServerFactory.findServerByID(serverID);
                // A null lookup result is rejected here; a server of another type has already
                // failed the cast with ClassCastException, which is wrapped below.
                if (server == null) {
                    throw new ServletException("Unknown server id: " + serverID);
                }
            }

            MapMarkerForm mmForm = new MapMarkerForm();
            mmForm.setMapMarkerServer(server);
            // The locale is taken as stored and may be null when no preferred locale was set.
            Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");
            mmForm.setLocale(locale);
            // Replaces any form left over from an earlier edit, so the page always shows the
            // server chosen by this request.
            request.getSession().removeAttribute("mapMarkerForm");
            request.getSession().setAttribute("mapMarkerForm", mmForm);

        } catch (Exception ex) {
            log.error(ex);
            // ServletExceptions are rethrown unchanged, keeping the "Unknown server id" message;
            // other exceptions are wrapped. Failures therefore abort the request instead of
            // reaching the forward.
            throw (ex instanceof ServletException) ? (ServletException) ex : new ServletException(ex);
        }
        forward = mapping.findForward("default");
        String path = forward.getPath();

        // Copies the path, redirect flag and context-relative flag of the configured default
        // forward into a new unnamed ActionForward.
        return new ActionForward(null, path, forward.getRedirect(), forward.getContextRelative());

    }

}
