/*
 * Stores whether the annotation tool is enabled for one workspace, then sends the browser back to
 * the annotation editor page. The workspace is found from the request attribute "workspaceKey".
 * The flag is saved as the workspace property "tool.<info class name>.use". Any failure is wrapped
 * in a MapException that carries that same workspace key.
 */
package com.obbelio.map.tools.annotation;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Customizer utility for the <code>AnnotationMapTool</code>.
 *
 */
public class AnnotationMapToolCustomizer
        extends MapToolCustomizer {

   public String getJSPEditor() {
      return "ui/base/edit/design/tools/annotation/AnnotationService.jsp";
   }

   public void process(HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
      try {
         Workspace workspace = ServerWorkspaceFactory.get(
                  (String)request.getAttribute("workspaceKey"));
         MapToolInfo mapToolInfo = new AnnotationMapToolInfo();
         String mapToolInfoClassName = mapToolInfo.getClass().getName();
         // Key is "use" plus the fully qualified info class name, e.g.
         // "usecom.obbelio.map.tools.annotation.AnnotationMapToolInfo".
         String key = "use" + mapToolInfoClassName;
         // A missing parameter counts as false. A present one is parsed by Boolean, so only "true"
         // in any case gives true: "TRUE" is true, "yes" or "1" is false.
         boolean use = request.getParameter(key) != null ?
                  new Boolean(request.getParameter(key)).booleanValue() : false;
         // The boolean becomes the text "true" or "false", and the properties are saved right
         // after so the choice is kept.
         workspace.setProperty("tool." + mapToolInfoClassName + ".use",	use + "");
         workspace.saveProperties();
         String path = "/ui/base/edit/design/tools/annotation/AnnotationService.jsp";
         // The editor path is prefixed with the context path so the redirect resolves under the
         // application's root. "error=ok" marks a successful save for the editor page.
         response.sendRedirect(
                  request.getContextPath() + path + "?workspaceKey=" +
                  request.getAttribute("workspaceKey") + "&error=ok");
      } catch (Exception e) {
         throw new MapException((String)request.getAttribute("workspaceKey"), e);
      }
   }
}
