/*
 * Prepares the info tool's editor page. It looks up the workspace named by the workspaceKey
 * parameter and stores an InfoMapToolInfo and an InfoBean built from that workspace as the request
 * attributes "info" and "infobean". It then forwards to the "default" mapping.
 */
package com.obbelio.map.tools.info;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.info.client.InfoMapToolInfo;
import com.obbelio.util.StringUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class InfoMapToolCustomizerInit extends Action {

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String encodedWorkspacekey = request.getParameter("workspaceKey");
        // The key is decoded and then encoded again before the lookup, so ServerWorkspaceFactory
        // receives it in encoded form.
        String workspacekey = StringUtil.decode(encodedWorkspacekey);
        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspacekey));
        request.setAttribute("info", new InfoMapToolInfo());
        request.setAttribute("infobean", new InfoBean(workspace));
        return mapping.findForward("default");
    }
}
