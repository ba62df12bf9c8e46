/*
 * Saves an author's settings for the polygon selection tool into a workspace's properties, then
 * redirects back to the success page. execute loads the workspace named by the workspaceKey
 * request parameter and checks the session principal against that workspace's ACL and role. If
 * both checks pass, it writes the tool's use and pop properties and persists them.
 * getActionForward adds the workspace key to the redirect, so the page reopens on the same
 * workspace.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.util.StringUtil;

import java.io.IOException;
import java.security.Principal;
import java.security.acl.Acl;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectByPolygonConfigurationAction extends Action {

    private static final Log log = LogFactory.getLog(SelectByPolygonConfigurationAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // Every outcome starts from the success forward's path and appends the error flag and
        // workspace key as query parameters, so that path is expected to carry no query string of
        // its own.
        String path = mapping.findForward("success").getPath();
        try {
            Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace
                    .getKey()));
            Principal caller = (Principal) request.getSession().getAttribute("user.principal");
            // Both checks must pass: the caller must own this workspace's ACL entry and hold the
            // Author role. Otherwise nothing is written and the redirect carries error=fail.
            if (acl.isOwner(caller) && Role.isUserInRole(caller, "Author")) {
                // Class.forName loads the tool-info class and returns its name, which equals the
                // literal. If the class cannot be loaded, the exception lands in the catch below
                // and the result is error=fail.
                String toolName = Class.forName("com.obbelio.map.tools.browse.SelectByPolygonMapToolInfo").getName();
                String use = request.getParameter("use" + toolName);
                String pop = request.getParameter("pop");
                // An unchecked checkbox sends no use<class name> parameter, so absence is stored
                // as false. A missing pop is stored as an empty string, which the tag treats as
                // plain drawing.
                if (use == null)
                    use = "false";
                if (pop == null)
                    pop = "";
                workspace.setProperty("tool." + toolName + ".use", use);
                workspace.setProperty("tool." + toolName + ".pop", pop);
                // setProperty only changes the loaded workspace; saveProperties persists both keys
                // together.
                workspace.saveProperties();
                path += "?error=ok";
            } else {
                path += "?error=fail";
            }
        } catch (Exception e) {
            log.error("", e);
            path += "?error=fail";
        }
        return getActionForward(mapping, request.getParameter("workspaceKey"), path);
    }

    /**
     * Marks the forward as a redirect and appends the key as received, so /config.do?error=ok
     * becomes /config.do?error=ok&workspaceKey=abc. A null key is appended as the text null.
     */
    public ActionForward getActionForward(ActionMapping mapping, String workspaceKey, String path) {
        path += "&workspaceKey=" + workspaceKey;
        return new ActionForward(path, true);
    }
}
