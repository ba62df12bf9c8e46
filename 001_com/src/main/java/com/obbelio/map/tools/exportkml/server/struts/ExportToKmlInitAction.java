/*
 * Struts action that prepares the KML export tool's settings page for the workspace named by the
 * "workspaceKey" request parameter. It reads the tool's "use" flag and transparency from workspace
 * properties keyed "tool." plus the tool info class name. It publishes them as request attributes,
 * along with a tool info object carrying the session's preferred locale. It then forwards to the
 * "default" mapping with the workspace key appended.
 */
package com.obbelio.map.tools.exportkml.server.struts;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.exportkml.ExportKmlMapToolInfo;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Reads the export KML tool settings of the workspace and forwards to the default view.
 */
public class ExportToKmlInitAction extends Action {
    private static final Log log = LogFactory.getLog(ExportToKmlInitAction.class);

    public ActionForward execute(ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request, HttpServletResponse response)
            throws Exception {

        String workspaceKey = request.getParameter("workspaceKey");

        Workspace workspace = ServerWorkspaceFactory
                .get(workspaceKey);

        ExportKmlMapToolInfo exportKmlMapToolInfo = new ExportKmlMapToolInfo();
        exportKmlMapToolInfo.setLocale((Locale) request.getSession().getAttribute("preferredLocale"));

        // new Boolean(String) is true only for "true" in any letter case, so a missing or other
        // value disables the tool.
        boolean use = new Boolean(workspace.getProperty("tool." + exportKmlMapToolInfo.getClass().getName() + ".use"));

        // -1 stands for "no transparency configured"; a stored value that is not an integer throws
        // NumberFormatException out of execute.
        int transparency = -1;
        if (workspace.getProperty("tool." + exportKmlMapToolInfo.getClass().getName() + ".transparency") != null){
            transparency = new Integer(workspace.getProperty("tool." + exportKmlMapToolInfo.getClass().getName() + ".transparency"));
        }
        request.setAttribute("transparency", transparency);
        request.setAttribute("exportKmlMapToolInfo", exportKmlMapToolInfo);

        request.setAttribute("use", use);

        ActionForward af = new ActionForward(mapping.findForward("default"));
        // The key is added unencoded to a copy of the configured forward, so the shared mapping
        // entry is not changed.
        af.setPath(af.getPath() + "?workspaceKey=" + workspaceKey);

        return af;
    }
}
