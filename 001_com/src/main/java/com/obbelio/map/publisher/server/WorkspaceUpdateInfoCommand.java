/*
 * Builds a per-table snapshot of the workspace's persistent tables as "old.table<n>.*" properties,
 * where n counts tables in order. Each entry holds the table identifier, its sharing state with
 * column definitions for shared tables, and the name, length and date of each dependency file not
 * already recorded. The calling pattern matches WorkspaceInfoCommand: set the key, call execute,
 * then read getProperties.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.db.SharedTable;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;

import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 *	Get all the information to see if the workspace has changed.
 */
public class WorkspaceUpdateInfoCommand
{
	private static Log log = LogFactory.getLog(WorkspaceUpdateInfoCommand.class);
	private String workspaceKey = null;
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
		log.debug("execute");

		Hashtable filesProcessed = new Hashtable();

		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);

		// collect info for every persistent table, flagging shared ones
		Table[] tables = workspace.getTables();

		int n = 0;
		for (int i = 0; i < tables.length; i++)
		{
			if (tables[i] instanceof PersistentTable)
			{
				PersistentTable table = (PersistentTable) tables[i];
				SharedTable sharedTable = SharedTable.get(table.getFile().getCanonicalPath());

				File[] files = table.getAllFileDependencies();

				// Defaults are written first; the sharing check below may overwrite shared or
				// useShared with "true".
				properties.setProperty("old.table" + n + ".identifier",workspace.getTableName(table));
				properties.setProperty("old.table" + n + ".shared", "false");
				properties.setProperty("old.table" + n + ".useShared", "false");

				if (sharedTable != null && sharedTable.getReferenceCount() > 0)
				{
					// A shared table in use counts as owned ("shared") when its file's parent
					// directory is the workspace directory. Otherwise the workspace only uses it
					// ("useShared") and its path is recorded. Canonical paths make differently
					// written paths compare equal.
					if (new File(workspace.getPath()).getCanonicalPath().equals(new File(sharedTable.getPathName()).getParentFile().getCanonicalPath()))
					{
						properties.setProperty("old.table" + n + ".shared", "true");
					}
					else
					{
						properties.setProperty("old.table" + n + ".useShared", "true");
						properties.setProperty("old.table" + n + ".pathname", sharedTable.getPathName());
					}
					ColumnDefinition[] cds = table.getColumnDefinitions(workspace.getContext());
					for (int k = 0; k < cds.length; k++)
					{
						properties.setProperty("old.table" + n + ".shared.field" + k + ".name", cds[k].getName());
						properties.setProperty("old.table" + n + ".shared.field" + k + ".type", cds[k].getType());
					}
				}

				for (int j = 0; j < files.length; j++)
				{
					String name = files[j].getName();
					String length = Long.toString(files[j].length());
					String date = Long.toString(files[j].lastModified());

					if (filesProcessed.get(name.replace('\\','/')) == null)
					{
						filesProcessed.put(name.replace('\\','/'), new Boolean(true));
						// The file index j is the position in this table's dependency array and is
						// not compacted. If the second of two files was already recorded by an
						// earlier table, only file0 keys appear for this table.
						properties.setProperty("old.table" + n + ".file" + j + ".name", name.replace('\\', '/'));
						properties.setProperty("old.table" + n + ".file" + j + ".length", length);
						if(name.toLowerCase().endsWith(".tab")){
							// For ".tab" files the date comes from this metadata UTC entry when
							// present; otherwise it is the file's last-modified milliseconds.
							String lastmodified=table.getMetadata().get("\\Identification Information\\Time period of content\\Time period information\\UTC");
							if (lastmodified==null){
								lastmodified=date+"";
							}
							properties.setProperty("old.table" + n + ".file" + j + ".date", ""+lastmodified);
						}else{
							properties.setProperty("old.table" + n + ".file" + j + ".date", ""+files[j].lastModified());
						}
					}
				}

				// n advances for every persistent table, even one whose files were all recorded
				// before, so table indices have no gaps.
				n++;
			}
		}

		// The whole properties object is logged at debug level, including any entries it held
		// before this run.
		log.debug("execute() properties = " + properties);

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
