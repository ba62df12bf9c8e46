/*
 * Prepares the file dialog used to pick a table for a map instance and redirects the browser to
 * it. A GeobaseHandler is kept in the session under a key shared with AddTable. It is built anew
 * only when absent or when the session's principal differs from the one it was made for, and its
 * starting folder is chosen at that time. On every call the per-dialog settings are reset and the
 * handler's action is pointed at AddTable.do for the same map instance, so the user's choice is
 * posted there.
 */
package com.obbelio.map.tools.addlayer;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.db.RootReference;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.UseTableValidator;
import com.obbelio.map.navigator.NavigatorLocations;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.ServerProtocolString;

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
 * Opens the proper view and initialises the needed handlers.
 */
public class OpenAddTableWindow extends Action
        implements ServerProtocolString {

    /**
     * Must equal the key AddTable reads the handler from; the two actions share the handler
     * through this session attribute.
     */
    private final static String HANDLER_ID = "AddLayerAddTableWindowID";


    /**
     * OpenAddTableWindow
     * <br/>
     * When this OpenAddTableWindow action's url is called from
     * the client, method execute is called with following parmeters:
     * <br/>
     * mapInstanceKey : Key of the
     * MapWrapper instance the call apply to
     *
     * @param mapping  Struts mapping object
     * @param form     Struts form object
     * @param request  Original request object
     * @param response Original response object
     * @return Destination action where go to
     * @throws java.io.IOException		..
     * @throws javax.servlet.ServletException	..
     */
    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws IOException, ServletException {
        try {
            String mapInstanceKey =
                    request.getParameter("mapInstanceKey");
            // getSession() without an argument creates a session if none exists, so caller may be
            // null here; the handler check below allows for that.
            Principal caller = (Principal)
                    request.getSession().getAttribute("user.principal");
            String error = null;
            HttpSession session = request.getSession();
            Exception exception = null;
            Locale locale = SetLocaleTag.processLocale(request);
            ResourceBundle rb = ResourceBundle.getBundle("com.obbelio.map." +
                    "geobase.LocalString",
                    locale);
            GeobaseHandler handler = null;
            handler = (GeobaseHandler) session.getAttribute(HANDLER_ID);
            // A new handler is built when none is stored, when the stored principal is null while
            // caller is not, or when a non-null stored principal is not equal to caller. Example:
            // a handler made for one user is discarded when another user logs in within the same
            // session.
            if (handler == null || (handler.getPrincipal() == null
                    ? caller != null : !handler.getPrincipal().equals(caller))) {
                // true si le principal a change'
                handler =
                        new GeobaseHandler(caller,
                                new UseTableValidator());
                handler.setLocale(locale);
                handler.setHttpSession(session);
                try {
                    // Starting folder: the localized project-files path, used when the caller has
                    // VIEW permission on its native location; otherwise the dialog starts at the
                    // session root's localized description.
                    String projectFilesPath = rb.
                            getString("ui.base.geobase.navAction.projectFiles")
                            + "/";
                    String nativePathname =
                            RootReference.
                                    getAbsolutePathFromRootDependantPath(projectFilesPath,
                                            session);
                    if (RootReference.checkPermission(nativePathname,
                            caller,
                            Permissions.VIEW)) {
                        handler.setNodeList(projectFilesPath);
                    } else {
                        RootReference root =
                                RootReference.getHttpSessionRoot(caller,
                                        session);
                        handler.setNodeList(root.getLocalizedDescription(locale));
                    }
                } catch (SecurityException e) {
                    throw new ServletException(e);
                } catch (Exception e) {
                    throw new ServletException(e);
                }
            }

            try {
                //Parameters are modified for each call
                handler.setLocale(locale);
                handler.setHttpSession(session);
                // Clears any selection left from an earlier use of a reused handler and limits the
                // dialog to one file, which matches AddTable handling only the first selected
                // file.
                handler.setSelectedFiles(new ArrayList());
                handler.setOpenDialog(false);
                handler.setMultiSelect(false);
                // The session holds this same object, so the setters that follow still change the
                // stored handler.
                session.setAttribute(HANDLER_ID, handler);
                String baseHREF = SetBaseHREFTag.getBaseHREF(request);
                // The dialog posts its result to AddTable, carrying mapInstanceKey so that
                // AddTable can find the map instance; the target window name is also made per map
                // instance.
                handler.setAction(baseHREF +
                        "/ui/base/pub/addlayer/AddTable.do?" +
                        "mapInstanceKey=" +
                        mapInstanceKey);
                handler.setTarget("add_table_" + mapInstanceKey);
                String cssPath =
                        NavigatorLocations.getCssLocation(request);
                handler.setStylesCSS(cssPath);
                handler.setAcceptBarVisible(true);
                String windowTitle =
                        rb.getString("file_dialog.select_table.title");
                handler.setWindowTitle(windowTitle);
            } catch (Exception e) {
                throw new ServletException(e);
            }
            // Redirects to the file-dialog renderer, which is told through handlerId which session
            // handler to use.
            return new ActionForward("/ui/fd/do/render?handlerId=" + HANDLER_ID +
                    (error != null ? "&error=" + error : ""),
                    true);
        } catch (ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
