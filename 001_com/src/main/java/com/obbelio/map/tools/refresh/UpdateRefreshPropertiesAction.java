/*
 * Struts action that saves the refresh tool's settings from the design form into a server
 * workspace, then redirects back with an error=ok or error=fail query flag. It writes
 * refresh.interval and refresh.hide. It also records whether the tool is used, under a key built
 * from RefreshMapToolInfo's class name. saveProperties then persists everything, and any exception
 * along the way leads to the fail redirect.
 */
package com.obbelio.map.tools.refresh;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateRefreshPropertiesAction extends Action {
    private static final Log log = LogFactory.getLog(UpdateRefreshPropertiesAction.class);

    /**
     * Execution of the processes for this Action.
     * @param mapping
     * @param form
     * @param request
     * @param response
     * @return ActionForward
     * @throws IOException
     * @throws ServletException
     *
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Extract attributes we will need
        String workspaceKey = request.getParameter("workspaceKey");
        // The redirect target is an absolute URL built from the request's scheme, Host header and
        // context path, followed by the forward's path and "?workspaceKey=" plus the key.
        String base = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath();
        String path = mapping.findForward("map.tools.refresh.UpdateRefreshProperties.success").getPath();
        path = base + path + "?workspaceKey=" + workspaceKey;
        try {

            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

            // A missing interval parameter throws here and ends in the error=fail redirect. An
            // empty one removes the property, so RefreshToolTag falls back to its "-1" default and
            // automatic refresh is off.
            if (!request.getParameter("interval").equals("")) {
                workspace.setProperty("refresh.interval", request.getParameter("interval").trim());
            }
            else {
                workspace.removeProperty("refresh.interval");
            }
            
            // Any non-empty hide value, whatever its text, is stored as "true".
            if (request.getParameter("hide") == null || request.getParameter("hide").equals("")) 
            	workspace.removeProperty("refresh.hide");
            else workspace.setProperty("refresh.hide", "true");

            
			RefreshMapToolInfo refreshMapToolInfo = new RefreshMapToolInfo();
			
        	String name = refreshMapToolInfo.getClass().getName();
        	// Reads the form flag named "use" followed by the class name, then stores it as
        	// "tool.<class name>.use". An absent flag stores "false"; new Boolean gives true only
        	// for "true" in any case, and false for anything else.
        	String key = "use"+name;
        	boolean use = false; 
			if(request.getParameter(key) != null)
				use = new Boolean(request.getParameter(key)).booleanValue();
        	key = "tool."+refreshMapToolInfo.getClass().getName()+".use";
        	workspace.setProperty(key, use+"");

            workspace.saveProperties();
            // The true argument makes Struts send a client redirect rather than an internal
            // forward.
            return (new ActionForward(path + "&error=ok", true));
        } catch (Exception e) {
            log.error(e);

            return (new ActionForward(path + "&error=fail", true));
        }

    }

}
