/*
 * Keeps a workspace's project rows in the stats database and its entries in the "pnsProjectsAcl"
 * ACL in step, keyed by the workspace key. create inserts the project row when missing and then
 * grants the principal DOWNLOAD and VIEW; delete removes the principal's ACL entries, the
 * attachments, the property rows and last the project row. SQL text comes from
 * StatsDataSource.getSQLProperty, and each step opens and closes its own connection, so the steps
 * do not form one transaction.
 */
package com.obbelio.map.db;

import com.obbelio.acl.AclEntryImpl;
import com.obbelio.acl.AclFactory;
import com.obbelio.map.edit.attachments.ViewAttachmentsCommand;
import com.obbelio.map.security.Permissions;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.security.acl.Permission;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages the database records and the ACL of a project.
 */
public class Project {

	private static Log log = LogFactory.getLog(Project.class);
	
	private String workspaceKey = null;
	private java.security.Principal principal = null;
	
	public Project(String workspaceKey, Principal principal) {
		this.workspaceKey = workspaceKey;
		this.principal = principal;
	}

	/**
	 * returns true if the workspace exists in the project properties db
	 */
	public static boolean exists(String workspaceKey) throws Exception {
		PreparedStatement st = null;
		ResultSet rs = null;
		// In this static method the SQL key is given as the class name; the instance methods pass
		// this.
		String sql = StatsDataSource.getSQLProperty("com.obbelio.map.db.Project", "exists");
		
		Connection connection = null;
		try {
			connection = StatsDataSource.getDataSource().getConnection();
			st = connection.prepareStatement(sql);
			st.setString(1, workspaceKey);
			rs = st.executeQuery();
			if (rs.next())
				return true;
			else
				return false;
		} finally{
			// Errors while closing are ignored so they cannot replace the query's result or its
			// exception.
			try{
				if (rs!=null) rs.close();
				if (st!=null) st.close();
				if (connection != null) connection.close();
			}catch (Exception ee){}
		}
	}

	public void create() throws Exception {
		// An existing row skips the insert but not the ACL step, so create can run again for the
		// same key.
		if (!exists(workspaceKey)) {
			Connection db = StatsDataSource.getDataSource().getConnection();
			PreparedStatement st = null;
			try {
				st = db.prepareStatement(StatsDataSource.getSQLProperty(this, "create"));
				st.setString(1, workspaceKey);
				st.executeUpdate();
			} finally {
				if (st != null) st.close();
				db.close();
			}
		}
		
		/*
		 * no ACL to set when there is no principal
		 */
		if(principal == null)
			return;
		
		// ACL errors are logged and swallowed, so the project row stays even when granting the
		// permissions fails.
		try{	
			Acl acl = AclFactory.create(StatsDataSource.getDataSource(),
					"pnsProjectsAcl", "workspaceKey", workspaceKey, principal);
			
			/**
			 * grant the principal download and view permissions
			 */
			AclEntry entryNew = new AclEntryImpl();
			
			entryNew.setPrincipal(principal);
			entryNew.addPermission(Permissions.DOWNLOAD);
			entryNew.addPermission(Permissions.VIEW);
			acl.addEntry(principal, entryNew);
		}catch(Exception e){
			log.error("", e);
		}
		
	}

	
	public void delete() throws Exception {
		
		// With no principal nothing is removed from the ACL, and the other deletions still run.
		if (principal != null)
			AclFactory.delete(principal, StatsDataSource.getDataSource(),
					"pnsProjectsAcl", "workspaceKey", workspaceKey);
		
		/* delete the project's attachments */
 		deleteProjectAttachments();		
		
 		// Each deletion uses its own connection; an exception stops the later steps and leaves the
 		// earlier ones done.
 		deleteProjectProperties();		
 		deleteProject();
	}
	
	/**
	 * Deletes all the attachments of the project.
	 */
	private void deleteProjectAttachments(){
		ViewAttachmentsCommand vac = new ViewAttachmentsCommand();
		
		/**
		 * the command expects an encoded workspace key
		 */
		vac.setWorkspaceKey(StringUtil.encode(workspaceKey)); 
		vac.deleteAllAttachments();
	}
	
	private void deleteProjectProperties() throws Exception {
		Connection db = StatsDataSource.getDataSource().getConnection();
		PreparedStatement st = null;
		
		try {
			st = db.prepareStatement(StatsDataSource.getSQLProperty(this, "deleteProjectProperties"));
			st.setString(1, workspaceKey);
			st.executeUpdate();
		} finally {
			if (st != null) st.close();
			db.close();
		}
	}

	private void deleteProject() throws Exception {
		Connection db = StatsDataSource.getDataSource().getConnection();
		PreparedStatement st = null;
		try {
			st = db.prepareStatement(StatsDataSource.getSQLProperty(this, "deleteProject"));
			st.setString(1, workspaceKey);
			st.executeUpdate();
		} finally {
			if (st != null) st.close();
			db.close();
		}
	}	

	/**
	 * Takes the key in decoded form, like the workspaceKey field that deleteProjectAttachments
	 * encodes before use.
	 */
	public static boolean checkPermission(Principal principal, Permission permission, String workspaceDecodedKey) {
		Acl acl =  AclFactory.get(StatsDataSource.getDataSource(),
				"pnsProjectsAcl", "workspaceKey", workspaceDecodedKey);
		return acl.checkPermission(principal , permission);
	}

}
