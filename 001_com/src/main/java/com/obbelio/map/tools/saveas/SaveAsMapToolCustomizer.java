/*
 * Handles the design editor form for the save-as tool and stores its choices in the workspace
 * properties. Each format name listed in SaveAsConfig's "file.format.supported" entry becomes a
 * "save_as.format.<Name>" property set to "true" or "false". The tool's use flag is copied from
 * the request into the workspace. All properties are saved once after being set, then the browser
 * is redirected back to the editor page with error=ok.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveAsMapToolCustomizer extends MapToolCustomizer {

    private static final Log log = LogFactory.getLog(SaveAsMapToolCustomizer.class);
    
	@Override
	public String getJSPEditor() {
		
		return "ui/base/edit/design/tools/saveas/SaveAsEditorService.jsp";
	}


	@Override
	public void process(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		
        try {
        	
            String workspaceKey = (String) request.getAttribute("workspaceKey");
            Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

            //Retrieve the format supported and check if they have been selected
            for (SaveAsFormat format : SaveAsFormat.getFileFormatSupported("com.obbelio.map.tools.saveas.SaveAsConfig", "file.format.supported", ";")) {
            	// Yields true only for a case-insensitive "true"; an absent or any other value
            	// stores "false".
            	boolean selected = new Boolean(request.getParameter(format.getPropertyKey()));
            	//Save option in properties file
                workspace.setProperty(format.getPropertyKey(), "" + selected);	
            }
            
            //Activate tool
            MapToolInfo mapToolInfo = new SaveAsMapToolInfo();
            String name = mapToolInfo.getClass().getName();
            
            String key = "use." + name;
            // The flag is read under "use." plus the info class name but stored under "tool." +
            // name + ".use". A missing parameter and any value other than a case-insensitive
            // "true" both give false.
            boolean use = (request.getParameter(key) != null ? new Boolean(request.getParameter(key)) : false);
            
            key = "tool." + name + ".use";
            // For example: tool.com.obbelio.map.tools.saveas.SaveAsMapToolInfo.use.
            workspace.setProperty(key, use + "");
            
            workspace.saveProperties();
            
            //Finish correctly customizer process
            String path = "/" + getJSPEditor();
            response.sendRedirect(request.getContextPath() + path + "?workspaceKey=" + request.getAttribute("workspaceKey") + "&error=ok");
        }
        catch (Exception e) {
        	
            // On failure the error is logged and an error response is sent.
            log.error(e);
            // sendError is skipped once the response is committed, for example after the redirect
            // has gone out, because it would then throw IllegalStateException.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
