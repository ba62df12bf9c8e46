/*
 * Builds, at construction time, one ProjectSearchContainer per workspace the principal's list
 * filter admits, and runs them all through the inherited container search.
 */
package com.obbelio.map.server.search;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.admin.WorkspaceListCommand;
import com.obbelio.map.server.admin.WorkspaceListFilter;
import com.obbelio.map.server.admin.WorkspaceListFilterFactory;

import java.security.Principal;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProjectListSearchContainer extends AbstractSearchContainer
{
	private static final Log log = LogFactory.getLog(ProjectListSearchContainer.class);

	public ProjectListSearchContainer(Principal principal, Locale locale)
	{
		try
		{
			WorkspaceListCommand cmd = new WorkspaceListCommand();
			WorkspaceListFilter filter = WorkspaceListFilterFactory.create(principal);
			Workspace workspace;

			cmd.addFilter(filter);
			// If listing fails the error is logged and the container keeps whatever project
			// searches were added before the failure, possibly none.
			cmd.execute();

			for(Enumeration e = cmd.getWorkspaces().elements(); e.hasMoreElements();)
			{
				workspace = (Workspace)e.nextElement();
				ProjectSearchContainer psc = new ProjectSearchContainer(principal, workspace);
				add(psc);
			}
		}
		catch(Exception e)
		{
			log.error("",e);
		}

	}

	/**
	 * No heading of its own: each project supplies its level-1 heading, so the result is a flat
	 * sequence of project sections.
	 */
	public List thisHit()
	{
		return null;
	}
}
