package com.obbelio.map.server.admin;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.Permission;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of the WorkspaceListFilter which filters the workspaces based on
 * whether they include the specified principal and at least one of the permission
 * in they Acl.
 *
 */
public class WorkspaceListFilterByPrincipal implements WorkspaceListFilter
{
	private final static Log log = LogFactory.getLog(WorkspaceListFilterByPrincipal.class);

	private Principal principal;
	
	private List permissionsList;
	
	/**
	 * Creates an instance of this class to filter only workspaces which
	 * include the specified principal and at least one of the permission
	 * in the list.
	 * 
	 * @param principal the principal to be included in the workspace acl
	 * @param permissionsList the permissions list to search in the workspace acl
	 */
	public WorkspaceListFilterByPrincipal(Principal principal, List permissionsList)
	{
		this.principal = principal;
		
		this.permissionsList = permissionsList;
	}

	/**
	 * Returns true if the specified workspace Acl grants the principal
	 * used to create this instance at least one of the permissions.
	 * @param workspace the current workspace to process
	 * @return true if the specified workspace Acl grants the principal
	 * at least one of the permissions; false otherwise
	 */
	public boolean accept(Workspace workspace)
	{
		String workspaceKey = workspace.getKey();

		boolean accepted = false;

		try
		{
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(workspaceKey));
			
			for (int i = 0; i < permissionsList.size(); i++)
			{
				Permission permission = (Permission) permissionsList.get(i);
				
				if (acl.checkPermission(principal, permission))
				{
					accepted = true;
					break;
				}
			}
		}
		catch(Exception ex)
		{
			log.error("",ex);
		}

		return accepted;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("WorkspaceListFilterByPrincipal");
		buf.append('[');
		buf.append("principal=");
		buf.append(this.principal);
		buf.append(", permissions=");
		buf.append(this.permissionsList);
		buf.append(']');
		return buf.toString();		
	}
}
