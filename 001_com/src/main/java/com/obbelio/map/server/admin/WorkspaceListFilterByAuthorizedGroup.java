package com.obbelio.map.server.admin;

import com.obbelio.acl.AclFactory;
import com.obbelio.map.db.StatsDataSource;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.security.Group;
import com.obbelio.util.StringUtil;

import java.security.Principal;
import java.security.acl.Acl;
import java.security.acl.AclEntry;
import java.util.Enumeration;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
* Name: WorkspaceListFilterByAuthorizedGroup.java
* 
* Description: This class is used to display a list of workspaces filtered by the groups granted with 
* access to workspaces by an owner. 
* 
*/
public class WorkspaceListFilterByAuthorizedGroup extends WorkspaceListFilterImpl
{
	private static final Log log = LogFactory.getLog(WorkspaceListFilterByAuthorizedGroup.class);

	public WorkspaceListFilterByAuthorizedGroup(String property, String value, Locale locale)
	{
		super(property, value, locale);
	}

	public boolean accept(Workspace workspace)
	{
		String workspaceKey = workspace.getKey();

		boolean accepted = false;

		try
		{
			// Use value to determine acceptance.
			Acl acl = AclFactory.get(StatsDataSource.getDataSource(), "'pnsProjectsAcl'", "workspaceKey", StringUtil.decode(workspaceKey));
			for (Enumeration entries = acl.entries(); entries.hasMoreElements(); )
			{
				AclEntry aclEntry = (AclEntry) entries.nextElement();

				Principal principal = aclEntry.getPrincipal();

				//only check if it is a group
				if (Group.exists(principal.getName()))
				{
					String name = principal.getName();
					if ( name.toLowerCase().indexOf(value.toLowerCase()) != -1 )
					{
						accepted = true;
						break;
					}
				}
			}
		}
		catch(Exception ex)
		{
			log.error("",ex);
		}

		return accepted;
	}}
