/*
 * Single-filter form of AllFilter: it accepts when the String expression occurs, ignoring case, in
 * the author, the description or the title. The fields are checked in that order, stopping at the
 * first match, and a null description is skipped.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

public class TitleDescAuthorFilter implements ProjectFilter {

	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		String litteral = (String)expression;
		return workspaceExt.getAuteur().toUpperCase().contains(litteral.toUpperCase())
				|| 
				(workspaceExt.getDescription() != null && workspaceExt.getDescription().toUpperCase().contains(litteral.toUpperCase()))
				||
				workspaceExt.getTitle().toUpperCase().contains(litteral.toUpperCase());
	}

}
