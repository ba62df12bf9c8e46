/*
 * Keeps one workspace's map-window settings, its geoset and its named tables, split across two
 * maps: names bound to files, whose tables are built through the workspace context's table factory
 * on every lookup, and names bound to tables already in memory. The two addTable methods move a
 * name from one map to the other, so a name added through them sits in only one map. Lookups check
 * the in-memory map first, and the listing methods join both maps with file-backed entries first.
 * A workspace must be set before a file-backed table can be loaded.
 */
package com.obbelio.map.om;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WorkspaceWORAspectImpl implements WorkspaceWORAspect, Cloneable {
	private static Log log = LogFactory.getLog(WorkspaceWORAspectImpl.class);

	private String path = null;

	private Geoset geoset;

	private transient long timeStamp = 0;

	private double mapWindowHeigth = 4.0;

	private double mapWindowWidth = 6.0;

	private String mapWindowUnit = "in";

	private Hashtable tables = new Hashtable();

	private Hashtable localTables = new Hashtable();

	private transient CartographicLegend cartographicLegend = null;

	private Context context;
	
	private Workspace workspace;
	
	private int version;
	
	private String micharset;
	
	private String setWindow;
	
	private String charset;

	public Geoset getGeoset() {
		return geoset;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setGeoset(Geoset geoset) {
		this.geoset = geoset;
	}

	public void setTimeStamp(long newTimeStamp) {
		timeStamp = newTimeStamp;
	}

	public String toString() {
		return "WorkspaceWORAspect[path=" + getPath() + "]";
	}

	public void setMapWindowHeigth(double mapWindowHeigth) {
		this.mapWindowHeigth = mapWindowHeigth;
	}

	public double getMapWindowHeigth() {
		return mapWindowHeigth;
	}

	public void setMapWindowWidth(double mapWindowWidth) {
		this.mapWindowWidth = mapWindowWidth;
	}

	public double getMapWindowWidth() {
		return mapWindowWidth;
	}

	public void setMapWindowUnit(String mapWindowUnit) {
		this.mapWindowUnit = mapWindowUnit;
	}

	public String getMapWindowUnit() {
		// A null unit falls back to inches, and that default is written back to the field.
		if (mapWindowUnit == null)
			mapWindowUnit = "in";
		return mapWindowUnit;
	}

	public String getPath() {
		// An explicit path wins; otherwise the owning workspace's path is used, and null comes
		// back when neither is set.
		if (path != null)
			return path;
		else if (getWorkspace() != null)
			return getWorkspace().getPath();
		else
			return null;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public CartographicLegend getCartographicLegend() {
		return cartographicLegend;
	}

	public void setCartographicLegend(CartographicLegend cartographicLegend) {
		this.cartographicLegend = cartographicLegend;
	}

	public Object clone() throws CloneNotSupportedException {
		WorkspaceWORAspectImpl workspaceWORAspect = (WorkspaceWORAspectImpl) super
				.clone();
		// Fresh maps let the copy add or remove tables without touching the original, though the
		// File and Table values inside are shared; workspace, context and legend stay shared
		// through super.clone().
		workspaceWORAspect.tables = new Hashtable(tables);
		workspaceWORAspect.localTables = new Hashtable(localTables);
		workspaceWORAspect.geoset = (Geoset) geoset.clone();
		return workspaceWORAspect;
	}

	/**
	 * Retourne le nom d'une table.
	 * 
	 * @param table
	 * @return
	 */
	public String getTableName(Table table) {
		String[] names = getTableNames();
		// Linear search in which each file-backed name builds a new table before comparing, so a
		// match rests on Table.equals.
		for (int i = 0; i < names.length; i++) {
			Table candidate = getTable(names[i]);
			if (candidate != null && candidate.equals(table))
				return names[i];
		}
		return null;
	}

	/**
	 * Retourne la table d'un workspace.
	 * 
	 * @param name
	 * @return
	 */
	public Table getTable(String name) {
		try {
			// In-memory tables shadow file entries of the same name.
			if (localTables.get(name) != null) {
				return (Table) localTables.get(name);
			} else {
				File file = (File) tables.get(name);
				if (file == null) {
					return null;
				}
				// Uses the workspace's context, not this object's own context field.
				Context context = workspace.getContext();
				TableFactory factory = context.getTableFactory();
				// Nothing is cached, so two calls for one name give two separately created tables.
				return factory.createTable(file);
			}
		} catch (Exception e) {
			// Any failure, including an unset workspace, is logged and reported as null.
			log.error("", e);
			return null;
		}
	}

	/**
	 * Retourne le fichier des tables de ce workspace.
	 * 
	 * @return
	 */
	public File[] getTabFiles() {
		File[] files = new File[tables.size()];
		// Order follows Hashtable iteration and is not fixed.
		Iterator e = tables.values().iterator();
		int i = 0;
		while (e.hasNext()) {
			files[i] = (File) e.next();
			i++;
		}
		return files;
	}

	/**
	 * Retourne les tables de ce workspace. La vue à l'écran est ignorée.
	 * 
	 * @return
	 */
	public Table[] getTables() {
		// Slots for file-backed names hold null when loading fails, so callers may meet null
		// elements.
		Table[] tabless = new Table[tables.size() + localTables.size()];
		Enumeration e = tables.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			tabless[i] = getTable((String) e.nextElement());
			i++;
		}
		e = localTables.keys();
		while (e.hasMoreElements()) {
			tabless[i] = (Table) localTables.get((String) e.nextElement());
			i++;
		}
		return tabless;
	}

	public String[] getTableNames() {
		String[] names = new String[tables.size() + localTables.size()];
		Enumeration e = tables.keys();
		int i = 0;
		while (e.hasMoreElements()) {
			names[i] = (String) e.nextElement();
			i++;
		}
		e = localTables.keys();
		while (e.hasMoreElements()) {
			names[i] = (String) e.nextElement();
			i++;
		}
		return names;
	}

	public Table addTable(String name, File file) {
		// Dropping the in-memory entry keeps the name in a single map and stops it shadowing the
		// new file.
		localTables.remove(name);
		tables.put(name, file);
		return getTable(name);
	}

	public void addTable(String name, Table table) {
		tables.remove(name);
		localTables.put(name, table);
	}

	public Table removeTable(String name) {
		try {
			// Fetched before removal so the caller gets the table as it stood; for a file-backed
			// name that means a freshly loaded copy.
			Table table = getTable(name);
			tables.remove(name);
			localTables.remove(name);
			return table;
		} catch (Exception e) {
			log.error("", e);
			return null;
		}
	}

	/**
	 * Retourne la liste des tables cachés. La méthode comparera les tables avec
	 * les objets dans le Geoset.
	 * 
	 * @return
	 */
	public Table[] getHiddenTables() {
		Hashtable hashtable = new Hashtable();
		// Hidden means no geoset layer has the table's name: with tables roads and rivers and one
		// layer named roads, only rivers is returned.
		String[] names = getTableNames();
		for (int i = 0; i < names.length; i++) {
			hashtable.put(names[i], "");
		}
		// Requires a geoset to have been set.
		for (int i = 0; i < geoset.size(); i++) {
			hashtable.remove(geoset.layerAt(i).getName());
		}
		Enumeration e = hashtable.keys();
		Table[] tables = new Table[hashtable.size()];
		int i = 0;
		while (e.hasMoreElements()) {
			tables[i] = getTable((String) e.nextElement());
			i++;
		}
		return tables;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
	public Workspace getWorkspace() {
		return workspace;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public void setMICharset(String micharset) {
		this.micharset = micharset;	
	}

	
	public String getMICharset() {
		return micharset;
	}

	public void setSetWindow(String setWindow) {
		this.setWindow = setWindow;
	}

	public String getSetWindow() {
		return setWindow;
	}

	public void setCharset(String charset) {
		this.charset = charset;	
	}

	public String getCharset() {
		return charset;
	}


}
