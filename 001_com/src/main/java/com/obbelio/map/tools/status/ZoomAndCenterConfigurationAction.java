/*
 * A Struts action that saves the tool's workspace settings from request parameters. It loads the
 * workspace named by workspaceKey and checks the caller against the project ACL and the Author
 * role. It then stores use, mode, cssURL and show as workspace properties and saves them. It
 * always redirects to the success forward, with error=ok or error=fail and the workspace key
 * appended.
 */
package com.obbelio.map.tools.status;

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

public class ZoomAndCenterConfigurationAction extends Action
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterConfigurationAction.class);
    public ZoomAndCenterConfigurationAction()
    {
        super();
    }
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
    {
        // The success path is read first, so the failure branches below can still build a redirect
        // from it.
        String path = mapping.findForward("success").getPath();
        try
        {
            Workspace workspace = ServerWorkspaceFactory.get(request.getParameter("workspaceKey"));
            Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "pnsProjectsAcl", "workspaceKey", StringUtil.decode(workspace.getKey()));
            Principal caller = (Principal)request.getSession().getAttribute("user.principal");
            // Only a caller who owns the workspace's ACL entry and holds the Author role may
            // change settings. Anyone else gets error=fail.
            if ( (acl.isOwner(caller) && Role.isUserInRole(caller, "Author")) )
            {
                Locale locale = (Locale)request.getSession().getAttribute("preferredLocale");
                ZoomAndCenterComponentMapToolInfo info = new ZoomAndCenterComponentMapToolInfo();
                String name = info.getClass().getName();

                String cssURL = request.getParameter("cssURL");
                // Parameter names carry the full class name as a suffix. An absent parameter is
                // stored as "false".
                String use = request.getParameter("use" + name);
                if (use==null) use="false";
                String show = request.getParameter("show" + name);
                if (show==null) show="false";
                // Unlike use and show, mode gets no default here and is stored as received.
                String mode = request.getParameter("mode");
                workspace.setProperty("tool." + name + ".use", use);
                workspace.setProperty("tool." + name + ".mode", mode);
                workspace.setProperty("tool." + name + ".cssURL", cssURL);
                workspace.setProperty("tool." + name + ".show", show);
                // The setProperty calls above are persisted only by this call.
                workspace.saveProperties();
                path = path + "?error=ok";
            }
            else
            {
                path = path + "?error=fail";
            }
        }
        catch ( Exception e )
        {
            log.error(e);
            path = path + "?error=fail";
        }
        // The raw workspaceKey parameter is passed on in every outcome. For example, a success
        // path "/edit.do" becomes "/edit.do?error=ok&workspaceKey=ws1".
        return getActionForward(mapping, request.getParameter("workspaceKey"), path);
    }

    public ActionForward getActionForward( ActionMapping mapping, String workspaceKey, String path )
    {
        // The path must already contain a query string, which the "?error=" suffix added by
        // execute provides.
        path += "&workspaceKey=" + workspaceKey;
        // The true flag makes Struts send a client redirect instead of an internal forward.
        return new ActionForward(path, true);
    }
}
