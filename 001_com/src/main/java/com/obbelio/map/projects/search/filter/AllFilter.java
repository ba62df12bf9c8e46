/*
 * Matches a workspace when the search string occurs, ignoring case, in its title, description or
 * author, by asking one fresh instance of each of those three filters.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.ProjectFilter;
import com.obbelio.map.projects.search.om.WorkspaceExt;

public class AllFilter implements ProjectFilter {

	
	@Override
	public boolean accept(WorkspaceExt workspaceExt, Object expression) {
		TitleFilter titleFilter = new TitleFilter();
		DescriptionFilter descriptionFilter = new DescriptionFilter();
		AuthorFilter authorFilter = new AuthorFilter();
		// The OR short-circuits, so the description and author checks run only when the earlier
		// checks reject.
		return titleFilter.accept(workspaceExt, expression) || descriptionFilter.accept(workspaceExt, expression) || authorFilter.accept(workspaceExt, expression);
	}
}
