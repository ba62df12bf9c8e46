package com.obbelio.map.tools.nv;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolCustomizer;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.nv.server.SaveFromTableViewsCommand;
import com.obbelio.map.tools.nv.server.SaveViewListCommand;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Customizes the tool behavior for the current project.
 * <br/>
 * The tool settings are stored in the workspace properties.
 * <br/>
 */


public class NameViewMapToolCustomizer extends MapToolCustomizer{

	private static final Log log = LogFactory.getLog(NameViewMapToolCustomizer.class);

	/**
	 * @return the jsp page name of the customizer
	 */
	@Override
	public String getJSPEditor() {
		return "ui/base/edit/design/tools/nv/NameViewEditorService.jsp";
	}
	/**
	 * Processes the request to perform the customization logic, then redirects to the editor page.
	 * 
	 */
	@Override
	public void process(HttpServletRequest request, HttpServletResponse response)
	throws IOException, ServletException {

		try{

			String workspaceKey= (String) request.getAttribute("workspaceKey");
			Workspace workspace= ServerWorkspaceFactory.get(workspaceKey);

			request.getParameter("mode");

			//either save the list of manual views or the option to set up views from the table 
			if("manual".equalsIgnoreCase(request.getParameter("mode"))){

				//manually configurated views from the input boxes
				SaveViewListCommand cmd = new SaveViewListCommand();
				cmd.setRequest(request);
				cmd.setWorkspace(workspace);
				cmd.execute();
			} else{

				//table-generated views
				SaveFromTableViewsCommand cmd = new SaveFromTableViewsCommand();
				cmd.setRequest(request);
				cmd.setWorkspace(workspace);
				cmd.execute();
			}

			//save the capture view tool parameters
			MapToolInfo mapToolInfo = new CaptureNameViewMapToolInfo();
			String name = mapToolInfo.getClass().getName();
			String key = "use" + name;
			boolean use = (request.getParameter(key) != null) ? new Boolean(request.getParameter(key)).booleanValue() : false;
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");

			//save the named view tool parameters
			mapToolInfo = new NameViewMapToolInfo();
			name = mapToolInfo.getClass().getName();
			key = "use" + name;
			use = (request.getParameter(key) != null) ? new Boolean(request.getParameter(key)).booleanValue() : false;
			key = "tool." + name + ".use";
			workspace.setProperty(key, use + "");			

			workspace.saveProperties();

	//redirect to the editor page with the ok status
			String path="/ui/base/edit/design/tools/nv/NameViewEditorService.jsp";
			response.sendRedirect(request.getContextPath() + path + "?workspaceKey=" + request.getAttribute("workspaceKey")+"&error=ok");

		}catch(Exception e){
			log.error(e);
			throw new ServletException(e);
		}
	}
}
