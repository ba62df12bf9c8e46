/*
 * Saves the layer-control tool settings sent from a configuration form into the workspace named by
 * workspaceKey, then redirects to the success page. Each checkbox-style parameter becomes a
 * property of "true" or "false", keyed by the layers dialog tool info class name. The properties
 * are saved in one step at the end, and any failure turns the error flag in the redirect into
 * "fail".
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Updates the LayerControl config from the UI.
 */
public class UpdateLayerControlConfigAction extends Action
{
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, 
        HttpServletResponse response) throws IOException, ServletException
    {
        String error = "ok";
        String workspaceKey = request.getParameter("workspaceKey");
        try
        {
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
            String name = LayersDialogMapToolInfo.class.getName();

            // tool
            boolean use = "true".equalsIgnoreCase(request.getParameter("use"+name));
            // Only this switch uses the key form tool.<class name>.use; the others below use
            // <class name>.tool.<feature>. A parameter that is absent or not "true" in any case is
            // stored as "false".
            workspace.setProperty("tool."+name+".use",use+"");

            use = "true".equalsIgnoreCase(request.getParameter("useAddLayer"));
            workspace.setProperty(name + ".tool.addLayer", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useRemoveLayer"));
            workspace.setProperty(name + ".tool.removeLayer", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useMoveLayerUp"));
            workspace.setProperty(name + ".tool.moveLayerUp", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useMoveLayerDown"));
            workspace.setProperty(name + ".tool.moveLayerDown", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useShowLayerOptions"));
            workspace.setProperty(name + ".tool.showLayerOptions", use + "");
            
            // icon columns
            use = "true".equalsIgnoreCase(request.getParameter("useLayerVisible"));
            workspace.setProperty(name + ".tool.layerVisible", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useLayerSelectable"));
            workspace.setProperty(name + ".tool.layerSelectable", use + "");
            use = "true".equalsIgnoreCase(request.getParameter("useLayerLabel"));
            workspace.setProperty(name + ".tool.layerLabel", use + "");
            // Properties are saved once, after all are set; if anything above throws, this save is
            // skipped.
            workspace.saveProperties();
        }
        catch (Exception e)
        {
            error = "fail";
        }
        // The redirect happens on success and failure alike; for example workspaceKey "w1" with a
        // failure gives the success path plus "?workspaceKey=w1&error=fail".
        String path = mapping.findForward("/map.tools.layers.success").getPath();
        path+="?workspaceKey="+workspaceKey+"&error="+error;
        return new ActionForward(path,true);
    }
}
