/*
 * Feeds the creation date into DateRangeFilter, so the inclusive range test applies to when a
 * workspace was created.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.sql.Date;

public class CreationDateRangeFilter extends DateRangeFilter {

	@Override
	public Date getDate(WorkspaceExt workspaceExt) {
		return workspaceExt.getCreationDate();
	}

}
