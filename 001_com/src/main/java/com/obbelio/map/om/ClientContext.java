package com.obbelio.map.om;

import com.obbelio.map.publisher.client.PublisherContext;

import java.io.File;
import java.util.Hashtable;

/**
 * Client-side context: tables are built from tab files in one directory, and attributes live in a
 * Hashtable.
 */
public class ClientContext implements Context {

	protected PublisherContext context;

	public ClientContext(File directory, PublisherContext context) {
		this.directory = directory;
		this.context = context;
	}

	/**
	 * Lazily created table factory.
	 */
	private ClientTableFactory lnkClientTableFactory = null;

	public TableFactory getTableFactory() {
		if (lnkClientTableFactory == null) {
			// Built on first use and reused afterwards, with the directory and publisher context
			// given to the constructor.
			lnkClientTableFactory = new ClientTableFactory(directory, context);
		}
		return lnkClientTableFactory;
	}

	/**
	 * The directory in which the tab files are located.
	 */
 	protected File directory = null;

	/**
	 * @see java.lang.Object#clone()
	 */
	public Object clone() throws CloneNotSupportedException {
		// Shallow clone: the copy shares the attribute table, the publisher context and any table
		// factory already built.
		return super.clone();
	}

	/**
	 * Returns the attribute associated with the given key.
	 * @param key
	 * @return the attribute, or null.
	 */
	public Object getAttribute(Object key) {
		return attributes.get(key);
	}

	/**
	 * 
	 * Sets an attribute associated with the given key.
	 * @param key
	 * @param value
	 */
	public void setAttribute(Object key, Object value) {
		// Hashtable rejects a null key or value with NullPointerException.
		attributes.put(key, value);
	}

	/**
	 * 
	 * @see com.obbelio.map.om.Context#getColumnDefinitions(com.obbelio.map.om.Table)
	 */
	public ColumnDefinition[] getColumnDefinitions(Table table)
			throws Exception {
		// Null when the table wraps no MapInfo table.
		if (table.getMapInfoTable() != null)
			return table.getMapInfoTable().getColumnsDefinition();
		else
			return null;
	}

	public Workspace createWorkspace() {
		return new ClientWorkspace(this);
	}
	/**
	 * Persistent attributes list.
	 */
	private Hashtable attributes = new Hashtable();
}
