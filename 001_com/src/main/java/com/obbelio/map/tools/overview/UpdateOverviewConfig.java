/*
 * Stores overview settings as workspace properties, saves them, and redirects to the "default"
 * forward with the workspace key and an ok or fail status.
 */
package com.obbelio.map.tools.overview;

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

public class UpdateOverviewConfig extends Action {
	
	private static final Log log = LogFactory.getLog(UpdateOverviewConfig.class);
	
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		String error = "ok";		
		String workspaceKey = request.getParameter("workspaceKey");
		try{
			// 1) Obtain workspace instance.			
			Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);			
			// 2) Get parameters
			String name = OverviewMapToolInfo.class.getName();
			// The flag is read from a parameter named "use" plus the class name. An absent
			// parameter or any value other than "true" stores false.
			boolean use = "true".equalsIgnoreCase(request.getParameter("use" + name));
			// 3) set parameters
			workspace.setProperty("tool." + name + ".use", use + "");		
			// Ratio and key are only overwritten when their parameters are sent. The ratio is
			// stored as text and later parsed as a double, with 4 as the default.
			if(request.getParameter("ratio") != null)
				workspace.setProperty(name + ".ratio", request.getParameter("ratio").trim());
			if(request.getParameter("overviewKey") != null)
				workspace.setProperty(name + ".key", request.getParameter("overviewKey").trim());
			// 4) Save changes
			workspace.saveProperties();
		}catch(Exception e){
			log.error(e);
			// Any failure, such as an unknown workspace or a failed save, still redirects, only
			// with error=fail.
			error = "fail";
		}	
		String path = mapping.findForward("default").getPath();
		// The workspace key is appended unencoded, and a missing one appears as "null".
		path = path + "?workspaceKey=" + workspaceKey + "&error=" + error;
		// True makes Struts send a client redirect rather than an internal forward.
		return new ActionForward(path, true);
	}

}
