/*
 * Accepts a workspace when an owner in its ACL is, or belongs to, a group whose name contains the
 * filter value, ignoring case. The ACL is loaded on each call from the stats data source, keyed by
 * the decoded workspace key. Any exception is logged and leaves the workspace rejected.
 */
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

public class WorkspaceListFilterByGroup extends WorkspaceListFilterImpl
{
	private static final Log log = LogFactory.getLog(WorkspaceListFilterByGroup.class);

	public WorkspaceListFilterByGroup(String property, String value, Locale locale)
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

				//only check for owner permission type which is requested by the filter
				if( acl.isOwner(principal) )
				{
					//look for all groups that principal is a member of
					boolean isGroup = Group.exists(principal.getName());
					// An owner that is not a group is treated as a login, and each group it is a
					// member of is tested. An owner that is a group is tested by its own name.
					if( !isGroup )
					{
						// For example, value "sales" accepts owner "jdoe" if jdoe is a member of
						// "Sales-East".
						Group[] groups = Group.findByMembersLogin(principal.getName());
						//for all groups authorized for the user
						for(int i=0; i<groups.length; i++ )
						{
							String name = groups[i].getName();
							if ( name.toLowerCase().indexOf(value.toLowerCase()) != -1 )
							{
								accepted = true;
								// Returning here leaves both loops at once. The break below leaves
								// only the ACL loop, with the same result.
								return accepted;
							}
						}
					}
					else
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
		}
		catch(Exception ex)
		{
			log.error(ex);
		}

		return accepted;
	}

}
