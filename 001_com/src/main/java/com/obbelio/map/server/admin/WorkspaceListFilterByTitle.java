/*
 * Accepts a workspace whose title contains the filter value, ignoring case; the value "map"
 * matches the title "Road Maps".
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;

import java.util.Locale;

public class WorkspaceListFilterByTitle extends WorkspaceListFilterImpl
{
	public WorkspaceListFilterByTitle(String property, String value, Locale locale)
	{
		super(property, value, locale);
	}

	public boolean accept(Workspace workspace)
	{
		boolean accepted = false;
		String title = workspace.getTitle();
		if (title.toLowerCase().indexOf(value.toLowerCase()) != -1) accepted = true;
		return accepted;

	}
}
