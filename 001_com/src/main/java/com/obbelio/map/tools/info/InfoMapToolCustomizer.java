/*
 * Saves the info tool settings posted from its editor form into the workspace named by the
 * request's workspaceKey attribute, then redirects back to that editor. Checkbox fields are stored
 * as true when the parameter is present and false when it is absent; select fields are stored as
 * sent. The keys match those InfoBean reads, so the next InfoBean built from the workspace shows
 * what was saved.
 */
package com.obbelio.map.tools.info;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class InfoMapToolCustomizer extends MapToolCustomizer {

    /**
     * Lowest custom window height and width in pixels, equal to the small preset in InfoBean.
     */
    private static final int SIZE_HEIGHT = 250;
    private static final int SIZE_WIDTH = 335;

    @Override
    public String getJSPEditor() {
        // Also forms the redirect target in process, so changing this path changes where the
        // browser returns after saving.
        return "ui/base/author/edit/design/InfoMapToolCustomizerInit.do";
    }

    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            String workspaceKey = (String) request.getAttribute("workspaceKey");
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            String packName = "com.obbelio.map.tools.info.client.InfoMapToolInfo";
            // The form sends this checkbox as info.use, but it is stored under the tool.-prefixed
            // key that InfoBean.getUse reads.
            String use = request.getParameter("info.use") != null ? "true" : "false";
            workspace.setProperty("tool." + packName + ".use", use);
            String hide = request.getParameter(packName + ".hide") != null ? "true" : "false";
            workspace.setProperty(packName + ".hide", hide);
            String tooltip = request.getParameter(packName + ".tooltip") != null ? "true" : "false";
            workspace.setProperty(packName + ".tooltip", tooltip);
            String sWindow = request.getParameter(packName + ".window") != null ? "true" : "false";
            workspace.setProperty(packName + ".window", sWindow);
            // Window settings are written only when the window checkbox was ticked; otherwise they
            // are removed in the else branch.
            if (sWindow.equals("true")) {
                String resizable = request.getParameter(packName + ".window.resizable") != null ? "true" : "false";
                workspace.setProperty(packName + ".window.resizable", resizable);
                String popup = request.getParameter(packName + ".window.popup") != null ? "true" : "false";
                workspace.setProperty(packName + ".window.popup", popup);
                String size = request.getParameter(packName + ".window.size");
                workspace.setProperty(packName + ".window.size", size);
                // If the size parameter is missing, this equals call throws, and the outer catch
                // turns that into a ServletException before saveProperties runs.
                if (size.equals("custom")) {
                    // An empty field falls back to 250, and a non-number is replaced by 250. A
                    // number below 250 is raised to 250, and larger numbers keep the submitted
                    // text. For example, 120 is stored as 250, abc as 250 and 400 as 400.
                    String sizeHeight = request.getParameter(packName + ".window.size.custom.height").equals("") ? "250" : request.getParameter(packName + ".window.size.custom.height");
                    int tempHeight = SIZE_HEIGHT;
                    try {
                        tempHeight = Integer.parseInt(sizeHeight);
                    } catch (NumberFormatException e) {
                        tempHeight = SIZE_HEIGHT;
                        sizeHeight = "" + SIZE_HEIGHT;
                    }
                    if (tempHeight < SIZE_HEIGHT) {
                        sizeHeight = "" + SIZE_HEIGHT;
                    }
                    workspace.setProperty(packName + ".window.size.custom.height", sizeHeight);
                    // Width follows the same rules with 335 as the lowest value, so 300 becomes
                    // 335.
                    String sizeWidth = request.getParameter(packName + ".window.size.custom.width").equals("") ? "335" : request.getParameter(packName + ".window.size.custom.width");
                    int tempWidth = SIZE_WIDTH;
                    try {
                        tempWidth = Integer.parseInt(sizeWidth);
                    } catch (NumberFormatException e) {
                        tempWidth = SIZE_WIDTH;
                        sizeWidth = "" + SIZE_WIDTH;
                    }
                    if (tempWidth < SIZE_WIDTH) {
                        sizeWidth = "" + SIZE_WIDTH;
                    }
                    workspace.setProperty(packName + ".window.size.custom.width", sizeWidth);
                }
                String format = request.getParameter(packName + ".window.format");
                workspace.setProperty(packName + ".window.format", format);
                String fields = request.getParameter(packName + ".window.fields") != null ? "true" : "false";
                workspace.setProperty(packName + ".window.fields", fields);
                String align = request.getParameter(packName + ".window.align");
                workspace.setProperty(packName + ".window.align", align);
                String sUrl = request.getParameter(packName + ".window.url");
                workspace.setProperty(packName + ".window.url", sUrl);
                String zoomTo = request.getParameter(packName + ".window.zoomto") != null ? "true" : "false";
                workspace.setProperty(packName + ".window.zoomto", zoomTo);
                String editable = request.getParameter(packName + ".window.editable") != null ? "true" : "false";
                workspace.setProperty(packName + ".window.editable", editable);
            } else {
                // With the window off, the window keys are dropped so the workspace keeps no
                // window settings. InfoBean ignores them anyway while the window flag is false and
                // reports its defaults.
                workspace.removeProperty(packName + ".window.resizable");
                workspace.removeProperty(packName + ".window.popup");
                workspace.removeProperty(packName + ".window.size");
                workspace.removeProperty(packName + ".window.size.custom.height");
                workspace.removeProperty(packName + ".window.size.custom.width");
                workspace.removeProperty(packName + ".window.format");
                workspace.removeProperty(packName + ".window.fields");
                workspace.removeProperty(packName + ".window.align");
                workspace.removeProperty(packName + ".window.url");
                workspace.removeProperty(packName + ".window.zoomto");
                workspace.removeProperty(packName + ".window.editable");
            }
            // Properties are persisted only after all values are set; an exception at any earlier
            // step skips both this save and the redirect.
            workspace.saveProperties();
            // Redirects to the editor for the same workspace with error=ok, which is reached only
            // after a successful save.
            String urlRedirect = request.getContextPath() + "/" + getJSPEditor() + "?workspaceKey=" + workspaceKey + "&error=ok";
            response.sendRedirect(urlRedirect);
        } catch (Exception ex) {
            // Each failure is logged at SEVERE and rethrown as a ServletException, so the
            // container handles the error response.
            Logger.getLogger(InfoMapToolCustomizer.class.getName()).log(Level.SEVERE, null, ex);
            throw new ServletException(ex);
        }
    }
}
