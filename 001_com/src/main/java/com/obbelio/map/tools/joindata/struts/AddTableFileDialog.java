/*
 * Struts action that opens a single-selection file dialog for choosing a table to add to a
 * workspace's join list. It builds a GeobaseHandler for the session user and stores it in the
 * session under HANDLER_ID, where AddTable later reads it. The handler is told to post the choice
 * back to addTable.do with the same workspaceKey, and its starting folder is the project-files
 * node for that workspace. It then redirects to the generic dialog renderer, passing any node-list
 * error along.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.jsptags.SetBaseHREFTag;
import com.obbelio.jsptags.SetLocaleTag;
import com.obbelio.map.geobase.filedialog.GeobaseHandler;
import com.obbelio.map.geobase.filedialog.UseTableValidator;
import com.obbelio.map.navigator.NavigatorLocations;
import com.obbelio.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Principal;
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

public class AddTableFileDialog extends Action {

    /**
     * Session key shared with AddTable and used in the render URL, so the dialog and the follow-up
     * action find the same handler.
     */
    public final static String HANDLER_ID = "confAddTableDialogHandler";

    public ActionForward execute(ActionMapping mapping,
                                 ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
            throws ServletException {

        Principal caller = (Principal)request.getSession().getAttribute("user.principal");

          String error = null;

        HttpSession session = request.getSession();
        Exception exception = null;

        Locale locale = SetLocaleTag.processLocale(request);
        ResourceBundle rb = ResourceBundle.getBundle(
                "com.obbelio.map.geobase.LocalString", locale);

        GeobaseHandler handler = new GeobaseHandler((Principal) session.getAttribute("user.principal"),
                                                    new UseTableValidator());
        try{
        handler.setOpenDialog(false);
        handler.setMultiSelect(false);

        // The handler is stored before it is configured. Because the same object is stored, the
        // setters below still apply to what AddTable reads.
        session.setAttribute(HANDLER_ID, handler);
        String workspaceKey = request.getParameter("workspaceKey");

        String baseHREF = SetBaseHREFTag.getBaseHREF(request);

        // The workspaceKey is passed through unchanged so that AddTable can load the same
        // workspace.
        handler.setAction(baseHREF+"/ui/base/edit/design/tools/joindata/addTable.do?workspaceKey="+workspaceKey);

        handler.setTarget("pnsMain");

        String cssPath = NavigatorLocations.getCssLocation(request);
        handler.setStylesCSS(cssPath);
        handler.setAcceptBarVisible(true);
        handler.setHttpSession(session);

        String windowTitle = rb.getString("file_dialog.select_table.title");
        handler.setWindowTitle(windowTitle);
        handler.setLocale(locale);


            try {

                // The folder path is a localized project-files root followed by the decoded
                // workspace key.
                String nodePath = rb.getString("ui.base.geobase.navAction.projectFiles") + "/" + StringUtil.decode(workspaceKey);

               
                handler.setNodeList(nodePath);


            } catch (SecurityException e) {
                // Errors from setting the node list do not stop the dialog. Their message is shown
                // through the render URL instead. Any other failure during setup becomes a
                // ServletException.
                error = e.getMessage();
            } catch (Exception e) {
                error = e.getMessage();
            }
        } catch (Exception e) {
            throw new  ServletException(e);
        }
        return getForward(request, error);
    }

    /**
     * Context-relative redirect; the error text is appended to the URL form-encoded.
     */
    ActionForward getForward(HttpServletRequest request,
                             String error) {
        // The handlerId parameter lets the renderer find the handler stored in the session.
        ActionForward actionForward = new ActionForward(
                "/ui/fd/do/render?handlerId=" + HANDLER_ID +
                (error != null ?
                 "&error=" + encodeParam(error) : ""),
                true);

        actionForward.setContextRelative(true);

        return actionForward;
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception cannot occur in practice
     * and is rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

}
