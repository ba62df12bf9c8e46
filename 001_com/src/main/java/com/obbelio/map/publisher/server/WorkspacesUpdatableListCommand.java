/*
 * Builds the list of workspaces a principal may update, sorted by title, and keeps it in a field
 * that getWorkspaces returns. Setting a non-null principal runs execute at once. System
 * administrators get every workspace the server factory lists. Other users get the keys returned
 * by two configured SQL queries, merged into one set. A workspace that fails to load is logged and
 * left out, so one bad entry does not empty the list.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Role;
import com.obbelio.servlets.Command;
import com.obbelio.util.StringUtil;

import java.net.URLEncoder;
import java.security.Principal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspacesUpdatableListCommand implements Command
{

  private static Log log
  	= LogFactory.getLog(WorkspacesUpdatableListCommand.class);
  
  /**
   * Must be non-null before execute runs. setPrincipal both stores it and triggers execute.
   */
  private java.security.Principal principal;
  /**
   * Null until an execute run reaches its array assignment. Each run replaces it.
   */
  private Workspace[] workspaces = null;
  
  // --------------------------------------------------------- Public Methods
  public void execute() throws Exception
  {
	try 
	{
	  // The role decides the source: the factory's full key list, or the database rows tied to
	  // this user.
	  if(Role.isUserInRole(principal, "SystemAdministrator"))
	  {
		// list all workspaces known by the server
		String[] keys = ServerWorkspaceFactory.get();
		Vector v = new Vector();
		// Keys come from the factory itself and are looked up unchanged. Null results are dropped.
		for(int i=0;i<keys.length;i++)
		{
		  try {
			Workspace w = ServerWorkspaceFactory.get(keys[i]);
			if(w!=null)
			  v.add(w);
		  }
		  catch(Exception e)
		  {
			log.error("workspace not found: " + keys[i], e);
		  }
		}
		workspaces = new Workspace[v.size()];
		v.copyInto(workspaces);
		
	  }
	  else
	  {
		// A set, so a key returned by both queries, or twice by one, yields a single workspace.
		Set set = new HashSet();
		// list the workspace updatable by the user
        DataSource ds = StatsDataSource.getDataSource();
        Connection db = ds.getConnection();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        try 
        {
          // The SQL text is read from properties under this command and "execute1". Both queries
          // bind the user name as parameter 1 and the literal "owner" as parameter 2, and read
          // column 1 as a workspace key.
          String sql = StatsDataSource.getSQLProperty(this,"execute1");
        
          pstmt = db.prepareStatement(sql);
		  pstmt.setString(1, principal.getName());
		  pstmt.setString(2, "owner");
          rs = pstmt.executeQuery();
          while(rs.next())
            set.add(rs.getString(1));
          // These must be closed here because rs and pstmt are reassigned next, and the finally
          // block only closes the last ones.
          rs.close(); pstmt.close();
  
          sql = StatsDataSource.getSQLProperty(this,"execute2");

          pstmt = db.prepareStatement(sql);
		  pstmt.setString(1, principal.getName());
		  pstmt.setString(2, "owner");
          rs = pstmt.executeQuery();
          while(rs.next())
            set.add(rs.getString(1));
        }
        finally
        {
          if (rs != null) rs.close();
          if (pstmt != null) pstmt.close();
          if(db!=null) db.close();
        }
        Vector workspacesVector = new Vector();
        Iterator it = set.iterator();
        while(it.hasNext())
        {
		  String s =	it.next().toString();
		  try
		  {
			// Database keys are passed through StringUtil.encode before lookup, unlike the
			// administrator branch.
			Workspace w = ServerWorkspaceFactory.get(StringUtil.encode(s));
			if(w!=null)
			workspacesVector.addElement(w);
		  }
		  catch(Exception e)
		  {
			// the workspace could not be loaded, so the
			// server database needs to be cleaned up
			log.error("Database need clean up : " + s, e);
		  }
        }
		workspaces = new Workspace[workspacesVector.size()];
		workspacesVector.copyInto(workspaces);
	  }
// Both branches end here, so either list is ordered by locale-aware title comparison (default
// locale) rather than by raw string order.
Arrays.sort(workspaces, new Comparator(){
// sort based on the workspace title
public int compare(Object o1, Object o2)
{
  return Collator.getInstance().compare(((Workspace)o1).getTitle(), ((Workspace)o2).getTitle());
}

public boolean equals(Object obj)
{
  return false;
}
});
	  
	}
	catch(Exception e)
	{
	  // Errors are logged and not rethrown, so callers see whatever workspaces held when the
	  // failure occurred.
	  log.error("", e);
	}
  }
  
  public void reset() {}
  
  public boolean isReadyToCallExecute()
  {
	if(principal!=null)
	  return true;
	return false;
  }
  
  /**
   * Getter for property principal.
   * @return Value of property principal.
   */
  public Principal getPrincipal()
  {
    return principal;
  }

  /**
   * Setter for property principal.
   * @param principal New value of property principal.
   */
  public void setPrincipal(java.security.Principal principal) throws Exception
  {
	// Assigning a principal therefore runs the queries immediately, and the setter can throw what
	// execute would.
	this.principal = principal;
	if(this.isReadyToCallExecute())
	  this.execute();
  }

  /**
   * Getter for property workspaces.
   * @return Value of property workspaces.
   */
  public Workspace[] getWorkspaces()
  {
    return workspaces;
  }

  /**
   * Setter for property workspaces.
   * @param workspaces New value of property workspaces.
   */
  public void setWorkspaces(Workspace[] workspaces)
  {
    this.workspaces = workspaces;
  }
  
  /**
   * Logs the UTF-8 URL encoding of "@" at debug level. The finally block always ends the JVM, even
   * after an error.
   */
  public static void main(String[] args) {
	try {
	  log.debug(URLEncoder.encode("@","utf-8"));
	}
	catch(Exception e) {
	  log.error(e);
	}
	finally {
	  System.exit(0);
	}
  }

}
