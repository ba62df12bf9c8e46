/*
 * Prepares a file dialog handler for the caller and redirects the browser to the dialog renderer.
 * The handler is looked up in the session under HANDLER_ID plus the workspace key, and it is
 * rebuilt when it is missing or belongs to another principal. It is then given a node list, a
 * filter, a locale, an accept action and styles, and stored back under the same key. The accept
 * action points at selectSSDAction.do, so SelectSSDUIAction later reads the chosen file from this
 * same session entry.
 */
package com.obbelio.map.tools.find.wizard;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.SSDFilterNode;
import com.obbelio.map.geobase.filedialog.UseTableValidator;
import com.obbelio.map.navigator.NavigatorLocations;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.ui.fd.NodeFilter;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Init the file dialog screen
 */
public class OpenFileDialogAction extends Action implements ServerProtocolString {
    /**
     * Prefix of the session key; the workspace key is appended, so each workspace in a session
     * gets its own handler, and SelectSSDUIAction and the renderer find it under the same name.
     */
    public static final String HANDLER_ID = "OpenFileDialogu_";

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {

        Principal caller = (Principal) request.getSession().getAttribute("user.principal");
        request.getParameter("mapInstanceKey");
        HttpSession session = request.getSession();
        String oldWorkspaceKey = request.getParameter("workspaceKey");

        Locale locale = SetLocaleTag.processLocale(request);
        GeobaseHandler handler = (GeobaseHandler) session.getAttribute(HANDLER_ID + oldWorkspaceKey);
        ResourceBundle.getBundle("com.obbelio.map.geobase.LocalString", locale);

        String error = null;
        if (handler == null || !handler.getPrincipal().equals(caller)) {
            //    The handler is only reused for the same caller
            handler = new GeobaseHandler(caller, new UseTableValidator());
        }
        handler.setHttpSession(session);
        try {
            String nodelistName = "Projects Files";
            // A failure to load the node list only records its message in error, and processing
            // goes on with the rest of the configuration instead of ending the request.
            handler.setNodeList(nodelistName);
        } catch (SecurityException e) {
            error = e.getMessage();
        } catch (Exception e) {
            error = e.getMessage();
        }
        try {
            handler.setLocale(locale);


            // The selection is reset to an empty list on every call, so a file picked on an
            // earlier visit is not reported again; multi-select is off, so at most one file is
            // expected back.
            handler.setSelectedFiles(new ArrayList());
            NodeFilter nf = new SSDFilterNode();
            handler.setNodeFilter(nf);
            handler.setOpenDialog(false);
            handler.setMultiSelect(false);
            session.setAttribute(HANDLER_ID + oldWorkspaceKey, handler);
            String baseHREF = SetBaseHREFTag.getBaseHREF(request);
            String url = "/ui/base/author/find/wizard/selectSSDAction.do";
            // Example: base HREF plus workspace key "w1" and type "address" gives
            // .../selectSSDAction.do?workspaceKey=w1&type=address; a missing type parameter is
            // appended as the text "null".
            url += "?workspaceKey=" + oldWorkspaceKey;
            url += "&type=" + request.getParameter("type");
            request.getQueryString();
            handler.setAction(baseHREF + url);
            handler.setTarget(request.getParameter("target"));

            //    Get the CSS file location
            String cssPath = NavigatorLocations.getCssLocation(request);
            handler.setStylesCSS(cssPath);
            handler.setAcceptBarVisible(true);

            handler.setHttpSession(session);
            handler.setLocale(locale);


        } catch (Exception e) {
            // Unlike the node list step, any failure while configuring the handler aborts the
            // request as a ServletException.
            throw new ServletException(e);
        }

        // The handlerId value equals the session key used above, which lets the renderer find this
        // handler; true makes it a client redirect.
        return new ActionForward("/ui/fd/do/render?handlerId=" + HANDLER_ID + oldWorkspaceKey, true);

    }
}
