/*
 * Feeds the workspace creation date into the year, month and day matching of DateFilter.
 */
package com.obbelio.map.projects.search.filter;

import com.obbelio.map.projects.search.om.WorkspaceExt;

import java.sql.Date;

public class CreationDateFilter extends DateFilter {

	@Override
	public Date getDate(WorkspaceExt workspaceExt) {
		return workspaceExt.getCreationDate();
	}

}
