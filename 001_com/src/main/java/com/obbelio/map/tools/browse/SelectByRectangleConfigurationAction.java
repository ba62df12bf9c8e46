/*
 * Saves an author's settings for the rectangle selection tool into a workspace's properties, then
 * redirects back to the success page. execute resolves the workspace from the workspaceKey
 * parameter and requires the session principal to own the workspace ACL entry and hold the Author
 * role. It then writes the tool's use and pop properties and saves them. getActionForward turns
 * the resulting path into a redirect carrying the same workspace key.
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

public class SelectByRectangleConfigurationAction extends Action {

    private static final Log log = LogFactory.getLog(SelectByRectangleConfigurationAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // The base path gets ?error=ok or ?error=fail and then &workspaceKey, so the success
        // forward must not already carry a query string.
        String path = mapping.findForward("success").getPath();
        try {
            Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
            // The ACL is looked up in the stats data source under the pnsProjectsAcl name, keyed
            // by the decoded workspace key.
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace
                    .getKey()));
            Principal caller = (Principal) request.getSession().getAttribute("user.principal");
            // Non-owners, and owners without the Author role, change nothing and receive
            // error=fail.
            if (acl.isOwner(caller) && Role.isUserInRole(caller, "Author")) {
                Locale locale = (Locale) request.getSession().getAttribute("preferredLocale");

                // When the class loads, the name equals the literal; a load failure is caught
                // below and becomes error=fail.
                String toolName = Class.forName("com.obbelio.map.tools.browse.SelectByRectangleMapToolInfo").getName();
                String use = request.getParameter("use" + toolName);
                String pop = request.getParameter("pop");

                // A missing checkbox parameter stores use as false; a missing pop stores an empty
                // string.
                if (use == null)
                    use = "false";
                if (pop == null)
                    pop = "";

                workspace.setProperty("tool." + toolName + ".use", use);
                workspace.setProperty("tool." + toolName + ".pop", pop);
                // Nothing is persisted until saveProperties runs, after both keys are set.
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
     * Appends the key as received and returns a redirect forward, so ?error=ok becomes
     * ?error=ok&workspaceKey=abc.
     */
    public ActionForward getActionForward(ActionMapping mapping, String workspaceKey, String path) {
        path += "&workspaceKey=" + workspaceKey;
        return new ActionForward(path, true);
    }
}
