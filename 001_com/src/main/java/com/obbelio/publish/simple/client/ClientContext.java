/*
 * Supplies the client-side Context. Each getTableFactory call builds a new ClientTableFactory from
 * the stored applet and directory, createWorkspace wraps this context in a ClientWorkspace, and
 * attributes live in a private Hashtable.
 */
package com.obbelio.publish.simple.client;

import com.obbelio.map.om.ClientWorkspace;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Context;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableFactory;
import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.util.Hashtable;

public class ClientContext implements Context
{
	private Applet applet;

	public ClientContext(Applet applet, File directory)
	{
		this.applet = applet;
		this.directory = directory;
	}

	public TableFactory getTableFactory()
	{
		return new ClientTableFactory(applet, directory);
	}

	protected File directory = null;

	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	public Object getAttribute(Object key)
	{
		return attributes.get(key);
	}

	public void setAttribute(Object key, Object value)
	{
		attributes.put(key, value);
	}

	public ColumnDefinition[] getColumnDefinitions(Table table)
		throws Exception
	{
		// Returns null when the table has no MapInfo table attached.
		if(table.getMapInfoTable() != null)
		{
			return table.getMapInfoTable().getColumnsDefinition();
		}
		else
		{
			return null;
		}
	}

	public Workspace createWorkspace()
	{
		return new ClientWorkspace(this);
	}

	/**
	 * Hashtable rejects null keys and values, so a null attribute key or value throws
	 * NullPointerException.
	 */
	private Hashtable attributes = new Hashtable();
}
