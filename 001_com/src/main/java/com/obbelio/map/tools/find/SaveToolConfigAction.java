/*
 * Saves the find tool configuration posted in a ToolConfig form and redirects back to the
 * configuration page. It first records whether the tool is in use as a workspace property and
 * saves it. It then copies the searchElementActive parameter onto the first element of the form's
 * search element list and saves that element. A failed workspace lookup ends the request with a
 * ServletException, while a failure while saving the element is only logged.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SaveToolConfigAction extends Action {
	private final static Log  log = LogFactory.getLog(SaveToolConfigAction.class);
	public ActionForward execute(ActionMapping       mapping, 
            					 ActionForm          form,
                                 HttpServletRequest  request,
                                 HttpServletResponse response) throws IOException, 
                                 								      ServletException {
		ToolConfig tc = (ToolConfig)form;

		String workspaceKey = tc.getWorkspaceKey();
		
		Workspace wor = null;
		try {
			wor = ServerWorkspaceFactory.get(workspaceKey);
		}
		catch (Exception e) {
			log.error("", e);
			throw new ServletException(e);
		}

		
		Enumeration e = request.getParameterNames(); 
		
		while (e.hasMoreElements()) { 
		   String paramName = (String)e.nextElement(); 
		   System.err.println(paramName + "=" + request.getParameter(paramName)); 
		}
		
		/**
		 *  Update the find tool active
		 */
		FindMapToolInfo mapToolInfo = new FindMapToolInfo();
		// The key is "tool." plus the fully qualified class name of FindMapToolInfo plus ".use".
		// The value is "true" or "false".
		wor.setProperty("tool." + mapToolInfo.getClass().getName() + ".use", tc.isActive() + "");
		wor.saveProperties();

		String pathForward = "default";
		String path = mapping.findForward(pathForward).getPath() + "?workspaceKey=" + workspaceKey;
		
		SearchElementList sel = null;
		try {
				sel = tc.getSearchElementList();
				// Only the first element is updated. An empty list makes next() throw
				// NoSuchElementException, which the catch below logs.
				Iterator iterator = sel.iterator();
				SearchElement se = (SearchElement)iterator.next();

				// A missing parameter, or any value other than "true" in any letter case, sets the
				// element inactive.
				boolean elementActive = "true".equalsIgnoreCase(request.getParameter("searchElementActive"));
				se.setSearchElementActive(elementActive);
				se.save();
		}
		catch (Exception ex) {
			log.error(ex);
		}
		
		// true makes Struts send a redirect, so workspaceKey travels in the URL query.
		return new ActionForward(path, true);
	}
	 
	
	public static void main(String[] args) {
		
	}
	
}
