/*
 * Feeds the modification date into DateRangeFilter, so the inclusive range test applies to the
 * last update.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.sql.Date;

public class UpdateDateRangeFilter extends DateRangeFilter {

	@Override
	public Date getDate(WorkspaceExt workspaceExt) {
		return workspaceExt.getModificationDate();
	}

}
