/*
 * Saves the export-KML tool's settings from an editor form into a workspace and then redirects
 * back to the editor page. The workspace is looked up by the workspaceKey request attribute. Two
 * tool properties are written under keys built from the tool-info class name, and saveProperties
 * persists them before the redirect. Any failure is rethrown as a MapException that carries the
 * workspace key.
 */
package com.obbelio.map.tools.exportkml;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ExportKmlCustomizer extends MapToolCustomizer {

    @Override
    public String getJSPEditor() {
        return "ui/base/edit/design/tools/exportKml/ExportToKmlServiceInit.do";
    }
    @Override
    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            Workspace workspace = ServerWorkspaceFactory.get((String)request.getAttribute("workspaceKey"));
            // Only the parameter's presence counts, so any value, even an empty one, stores true.
            if (request.getParameter("useExportKmlMapToolInfo") != null) {
                workspace.setProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".use", "true");
            } else {
                workspace.setProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".use", "false");
            }
           // An absent or empty option removes the transparency property instead of storing a
           // blank value.
           if (!StringUtils.isEmpty(request.getParameter("tranparencyOption"))) {
                workspace.setProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".transparency", request.getParameter("transparency"));
            } else {
                workspace.removeProperty("tool." + ExportKmlMapToolInfo.class.getName() + ".transparency");
            }
            workspace.saveProperties();
            String path = "/ui/base/edit/design/tools/exportKml/ExportToKmlServiceInit.do";
            response.sendRedirect(request.getContextPath() + path + "?workspaceKey=" + request.getAttribute("workspaceKey") + "&error=ok");
        } catch (Exception e) {
            throw new MapException((String)request.getAttribute("workspaceKey"), e);
        }
    }
}
