/*
 * Builds a flat snapshot of the files behind the workspace's persistent tables, as "old.file.*"
 * entries in a Properties object. The caller sets the workspace key, calls execute and reads
 * getProperties. Each distinct file name gets the next index n, with its length and last-modified
 * time, and a flag telling whether its table is a shared table. For shared tables the column names
 * and types are added too.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

/**
 *
 *	Get all the information to see if the workspace has changed.
 */
public class WorkspaceInfoCommand implements Command
{
	/**
	 * Must be set before execute, which passes it to ServerWorkspaceFactory.get.
	 */
	private String workspaceKey = null;
	/**
	 * execute adds entries to this object without clearing it, so a second run or a replaced
	 * object keeps earlier keys.
	 */
	private Properties properties = new Properties();


	public void reset()
	{

	}

	public boolean isReadyToCallExecute()
	{
		return true;
	}

	public void execute() throws Exception
	{
		Hashtable filesProcessed = new Hashtable();

		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

		int n = 0;

		// collect file info for every persistent table, flagging shared ones
		Table[] tables = workspace.getTables();
		for (int i = 0; i < tables.length; i++)
		{
			if (tables[i] instanceof PersistentTable)
			{
				PersistentTable table = (PersistentTable) tables[i];
				SharedTable sharedTable = SharedTable.get(table.getFile().getCanonicalPath());

				File[] files = table.getAllFileDependencies();


				for (int j = 0; j < files.length; j++)
				{
					String name = files[j].getName();
					String length = Long.toString(files[j].length());
					String date = Long.toString(files[j].lastModified());

					// Duplicates are detected by bare file name across all tables, with
					// backslashes turned into slashes. For example, if two tables both depend on
					// "a.dat", only the first occurrence is recorded.
					if (filesProcessed.get(name.replace('\\','/')) == null)
					{
						filesProcessed.put(name.replace('\\','/'),new Boolean(true));
						properties.setProperty("old.file.name" + n, name.replace('\\','/'));
						properties.setProperty("old.file.length" + n, length);
						properties.setProperty("old.file.date" + n, date);

						if (sharedTable != null)
						{
							properties.setProperty("old.file.shared" + n, "true");
							// useShared is written as "false" in both branches; only the shared
							// flag differs.
							properties.setProperty("old.file.useShared" + n, "false");

							ColumnDefinition[] cds = table.getColumnDefinitions(workspace.getContext());
							for (int k = 0; k < cds.length; k++)
							{
								properties.setProperty("old.file.shared" + n + ".field" + k + ".name", cds[k].getName());
								properties.setProperty("old.file.shared" + n + ".field" + k + ".type", cds[k].getType());
							}
						}
						else
						{
							properties.setProperty("old.file.shared" + n, "false");
							properties.setProperty("old.file.useShared" + n, "false");
						}

						// n advances only for recorded files, so indices run 0, 1, 2 without gaps
						// even when duplicates are skipped.
						n++;
					}


				}
			}
		}


	}


	/**
	* Get the request parameter properties.
	*/
	public Properties getProperties()
	{
		return properties;
	}

	/**
	 * Set the request parameter properties.
	 */
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}

	public String getWorkspaceKey() {
		return workspaceKey;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}

}
