/*
 * Saves whether the send-to-friend map tool is switched on for one workspace, from the tool's
 * editor form, and then returns the browser to that editor. process finds the workspace named by
 * the request attribute "workspaceKey". It reads a boolean form field, writes it as a workspace
 * property and saves the properties. It then redirects with "error=ok". Any failure is wrapped in
 * a MapException that carries the same workspace key.
 */
package com.obbelio.map.tools.sendtofriend;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.sendtofriend.client.SendToFriendMapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SendToFriendMapToolCustomizer extends MapToolCustomizer {

    public String getJSPEditor() {
        return "ui/base/edit/design/tools/sendtofriend/SendToFriendService.jsp";

    }

    public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            Workspace workspace = ServerWorkspaceFactory.get((String) request.getAttribute("workspaceKey"));
            boolean use;

            SendToFriendMapToolInfo sendToFriendMapToolInfo = new SendToFriendMapToolInfo();
            String name = sendToFriendMapToolInfo.getClass().getName();
            // The form field name is "use" followed by the fully qualified class name of
            // SendToFriendMapToolInfo, so the editor JSP must post a field with exactly that name.
            String key = "use" + name;
            // A missing field counts as off. new Boolean gives true only for "true" in any letter
            // case, so a value such as "on" or "1" also stores false.
            if (request.getParameter(key) != null)
                use = new Boolean(request.getParameter(key)).booleanValue();
            else
                use = false;
            // Stored under "tool.<class name>.use" as the text "true" or "false". saveProperties
            // must follow, or the change is not written out.
            key = "tool." + sendToFriendMapToolInfo.getClass().getName() + ".use";
            workspace.setProperty(key, use + "");
            workspace.saveProperties();

            String path = "/ui/base/edit/design/tools/sendtofriend/SendToFriendService.jsp";
            response.sendRedirect(request.getContextPath() + path + "?workspaceKey=" + request.getAttribute("workspaceKey") + "&error=ok");
        } catch (Exception e) {
            throw new MapException((String) request.getAttribute("workspaceKey"), e);
        }
    }


}
