/*
 * Builds the detail view of one project named by the "workspacekey" request parameter. It decodes
 * the key and answers 403 unless the session principal holds view or owner permission on it. It
 * then reads the owner's names from the ACL and profile tables and the title, dates and
 * description from the workspace object. The resulting WorkspaceExt goes into the "project"
 * request attribute before forwarding to "default".
 */
package com.obbelio.map.projects.struts;

import com.obbelio.map.db.Project;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.projects.search.om.WorkspaceExt;
import com.obbelio.map.security.Permissions;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ProjectDetailAction extends Action {
	
	
	public ActionForward execute(ActionMapping mapping,
            ActionForm           form,
            HttpServletRequest   request,
            HttpServletResponse  response)
            throws Exception {
      
      // The connection is taken before the try block so that the finally block can close it on
      // every path out of the method.
      Connection db = StatsDataSource.getDataSource().getConnection();
      PreparedStatement p = null;
      
      try {
      	ResultSet rs = null;
      	String encoded = request.getParameter("workspacekey");
      	String decoded = StringUtil.decode(encoded);
      	// the detail of a project the caller may see in the list: view or owner
      	Principal caller = (Principal) request.getSession().getAttribute("user.principal");
      	// The request is rejected only when both checks fail, so either permission alone is
      	// enough.
      	if (!Project.checkPermission(caller, Permissions.VIEW, decoded) && !Project.checkPermission(caller, Permissions.OWNER, decoded)) {
      		response.sendError(HttpServletResponse.SC_FORBIDDEN);
      		// Returning null tells Struts the response is already complete, so no view is
      		// forwarded to.
      		return null;
      	}
      	// A short date style in the request's locale, handed to the view for formatting the dates.
      	DateFormat dmf = DateFormat.getDateInstance(DateFormat.SHORT, request.getLocale());
      	
      	// Finds the 'owner' ACL rows for the decoded key joined to profiles by login. Only the
      	// first matching row is read below.
      	String sql = "select pnsprojectsacl.workspacekey, pnsprofiles.firstname,pnsprofiles.lastname from pnsprojectsacl, pnsprofiles " +
      			"where pnsprojectsacl.principal = pnsprofiles.userlogin  and permission = 'owner' and workspacekey = ?";
      	
      	p = db.prepareStatement(sql);
      	p.setString(1, decoded);
    	rs = p.executeQuery();
    	
    	WorkspaceExt workspaceExt = new WorkspaceExt();
    	
    	// The factory gets the parameter as received, not the decoded key used for the checks and
    	// the query.
    	Workspace  workspace = ServerWorkspaceFactory.get(request.getParameter("workspacekey"));
    	
    	workspaceExt.setKey(workspace.getKey());
    	workspaceExt.setTitle(workspace.getProperty("title"));
    	
    	if(workspace.getProperty("publishDate") != null) {
    		// The property holds epoch milliseconds as text. A non-numeric value throws
    		// NumberFormatException, and "0" would give 1970-01-01.
    		workspaceExt.setCreationDate(new java.sql.Date(Long.parseLong(workspace.getProperty("publishDate"))));
    	}
    	if(workspace.getProperty("date") != null){
    		workspaceExt.setModificationDate(new java.sql.Date(Long.parseLong(workspace.getProperty("date"))));
    	}
    	    	
    	//fetch the user name
    	if(rs.next()){
	    	// Null name columns are shown as "-" instead of null.
	    	workspaceExt.setAuteurNom((rs.getString("lastname") == null) ?"-": rs.getString("lastname"));
	    	workspaceExt.setAuteurPrenom((rs.getString("firstname") == null) ?"-": rs.getString("firstname"));
    	} else {
    		// No owner row was found, so both author names fall back to "-".
    		workspaceExt.setAuteurNom("-");
    		workspaceExt.setAuteurPrenom("-");
    	}
    	
    	workspaceExt.setDescription(workspace.getProperty("description"));
    	workspaceExt.setDateFormat(dmf);
    	
    	request.setAttribute("project", workspaceExt);   
    	return mapping.findForward("default");
      }
      finally {
      	// Close failures are swallowed so that they cannot hide an exception already thrown from
      	// the try block.
      	if ( p != null ) {
              try { p.close(); } catch ( Exception esql ) {}
      	}
      	if ( db != null ) {
              try { db.close(); } catch ( Exception esql ) {}
      	}
      }
	
	}

}
