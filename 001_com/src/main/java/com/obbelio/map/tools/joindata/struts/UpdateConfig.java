/*
 * Turns the join-data map tool on or off for one workspace, for callers with owner permission on
 * it, by writing a true or false property and saving the workspace properties. The outcome is
 * written to the operation log with the project and tool name. The browser is then redirected to
 * the page forward with the workspace key and an ok or fail flag.
 */
package com.obbelio.map.tools.joindata.struts;

import com.obbelio.map.db.Project;
import com.obbelio.map.log.Constants;
import com.obbelio.map.log.OperationLogger;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.tools.joindata.JoinDataMapToolInfo;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class UpdateConfig extends Action implements Constants {

    private OperationLogger operationLogger;

    public UpdateConfig() {
        super();
        // The operation logger is fetched once here and reused by every request handled by this
        // action instance.
        operationLogger = OperationLogger.getLogger();
    }

    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws ServletException {

        HttpSession session = request.getSession(false);

        String workspaceKey = request.getParameter("workspaceKey");
        Principal caller = (Principal) session.getAttribute("user.principal");
        String error = "ok";

        String name = JoinDataMapToolInfo.class.getName();

        try {
            // Permission is checked against the decoded workspace key, and a refusal or any later
            // exception turns the outcome into fail and skips the save.
            if (!Project.checkPermission(caller, Permissions.OWNER,
                StringUtil.decode(workspaceKey))) {
                throw new IllegalAccessException();
            }

            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            // The request parameter and the property key both embed the full class name of
            // JoinDataMapToolInfo, and a missing or non-true parameter stores false.
            boolean use = "true".equalsIgnoreCase(request.
                                                  getParameter("use" + name));
            workspace.setProperty("tool." + name + ".use", use + "");
            workspace.saveProperties();

        } catch (Exception e) {
            error = "fail";
        }

        Map infos = new HashMap();
        infos.put("Project", StringUtil.decode(workspaceKey));
        infos.put("Tool", name);

        operationLogger.log("UpdateMapToolsStatus", caller,
            !error.equals("fail") ? "yes" : "no", request, infos);

        ActionForward f = mapping.findForward("page");
        String actionPath = f.getPath();
        return new ActionForward(actionPath + "?workspaceKey=" + workspaceKey +
            "&error=" + error, true);
    }
}
