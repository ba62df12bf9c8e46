/*
 * Accepts a workspace when its author contains the String expression after both are upper-cased,
 * so "abc" matches "xABCy".
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

public class AuthorFilter implements ProjectFilter {

	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		String litteral = (String)expression;
		return workspaceExt.getAuteur().toUpperCase().contains(litteral.toUpperCase());
	}

}
