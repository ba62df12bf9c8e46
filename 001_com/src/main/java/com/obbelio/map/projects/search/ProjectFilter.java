/*
 * Contract for a test that decides whether a project matches a search pattern.
 */
package com.obbelio.map.projects.search;

import com.obbelio.map.projects.search.om.WorkspaceExt;

public interface ProjectFilter
{
	
	public boolean accept (WorkspaceExt projectExt, Object pattern);
	
}
