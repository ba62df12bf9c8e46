/*
 * Accepts a workspace whose description contains the String expression, ignoring case; a null
 * description counts as no match instead of being dereferenced.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

public class DescriptionFilter implements ProjectFilter {

	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		String litteral = (String)expression;
		return workspaceExt.getDescription() != null && workspaceExt.getDescription().toUpperCase().contains(litteral.toUpperCase());
	}

}
