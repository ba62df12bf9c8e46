/*
 * Accepts a workspace when the last-modified time of the first file returned by
 * WorkspaceUtils.getWorFiles, formatted as a long date in the filter locale, contains the value,
 * ignoring case.
 */
package com.obbelio.map.server.admin;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class WorkspaceListFilterByDateOfPublication extends WorkspaceListFilterImpl
{
	public WorkspaceListFilterByDateOfPublication(String property, String value, Locale locale)
	{
		super(property, value, locale);
	}

	public boolean accept(Workspace workspace)
	{
		boolean accepted = false;
		//use workspace's date instead of property value !!!
		File[] dFiles = WorkspaceUtils.getWorFiles( new File( workspace.getPath() ) );
		File dFile = dFiles[0];
		Date date = new Date(dFile.lastModified());
		DateFormat dmf = DateFormat.getDateInstance(DateFormat.LONG, locale);
		String dateValue = dmf.format(date);
		// With an English locale, the value "march" matches any date in March.
		if ( dateValue.toLowerCase().indexOf(value.toLowerCase()) != -1) accepted = true;
		return accepted;
	}
}
