/*
 * Accepts a workspace whose title contains the String expression after both are upper-cased, so
 * "map" matches "Site Map".
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

public class TitleFilter implements ProjectFilter {

	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		String litteral = (String)expression;
		return workspaceExt.getTitle().toUpperCase().contains(litteral.toUpperCase());
	}

}
