/*
 * Builds the list of projects whose named views can be imported into the current project, and
 * exposes it to the page reached through the "success" forward. execute reads the caller from the
 * session and the current workspace from the workspaceKey request parameter. The private helper
 * then runs a WorkspaceListCommand with three filters added in turn: owner permission for the
 * caller, named views, and exclusion of the current workspace. The resulting Vector is stored as
 * the "workspaces" request attribute.
 */
package com.obbelio.map.tools.nv;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Permissions;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilterByExcludingCurrentWorkspace;
import com.obbelio.map.server.admin.WorkspaceListFilterByNamedViews;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/*********************************************************************************************
 *  Fills the select box with the projects which contain name views .
  */  
    public class ImportSetupAction extends Action {
	private static Log log = LogFactory.getLog(ImportSetupAction.class);
	private static final String SUCCESS="success";
/**
 * The action called to list the projects the named views can be imported from.
 */
  public ActionForward execute( ActionMapping mapping, ActionForm form,
                                HttpServletRequest request,
                                HttpServletResponse response)
    throws Exception {
	  log.debug("IMPORT NAMED VIEWS SETUP");
      // The principal comes from the "user.principal" session attribute, the same key
      // ImportNamedViewsAction reads, so the listed projects line up with the OWNER check made at
      // import time.
      Principal caller=(Principal)request.getSession().getAttribute("user.principal");
      
      String workspaceKey=request.getParameter("workspaceKey");
      Workspace currentWorkspace=ServerWorkspaceFactory.get(workspaceKey);
      Vector workspaces = getWorkspaceListFilterForNamedViewsImport(caller,currentWorkspace);
      log.debug("Import Named View Setup : list " + workspaces.size() +" project(s)");
      // The page behind the "success" forward reads the project list from this attribute.
      request.setAttribute("workspaces", workspaces);
      return mapping.findForward(SUCCESS);
  }
  private Vector getWorkspaceListFilterForNamedViewsImport(Principal caller , Workspace currentWorkspace) throws Exception {
    	// Create filter chain for user workspace list
    	WorkspaceListCommand workspaceListCmd = new WorkspaceListCommand();
    	// OWNER is the only entry, so the factory filter keeps only projects the caller owns.
    	List permissions = new ArrayList();
    	permissions.add(Permissions.OWNER);
		workspaceListCmd.addFilter(WorkspaceListFilterFactory.create(caller, permissions));

        // NameView filter
		workspaceListCmd.addFilter(new WorkspaceListFilterByNamedViews(false)); // no named views = remove from list

		// Dropping the current workspace stops a project from being offered as a source for its
		// own import.
		workspaceListCmd.addFilter(new WorkspaceListFilterByExcludingCurrentWorkspace(currentWorkspace));

		// Execute command
		workspaceListCmd.execute();
		
		// Return command's result
		return workspaceListCmd.getWorkspaces();
    }
}
