package com.obbelio.map.om;

import java.io.File;
import java.io.Serializable;

/**
 * Per-workspace map state: geoset, window size and unit, table registry and charsets. The path and
 * context can be taken from the owning workspace.
 */
public interface WorkspaceWORAspect extends Serializable, Cloneable {
	public boolean equals(Object o);

	public Geoset getGeoset();

	public void setGeoset(Geoset geoset);

	public int getVersion();

	public void setVersion(int version);

	public long getTimeStamp();

	public void setTimeStamp(long timeStamp);

	public String toString();

	public void setMapWindowHeigth(double mapWindowHeigth);

	public double getMapWindowHeigth();

	public void setMapWindowWidth(double mapWindowWidth);

	public double getMapWindowWidth();

	public void setMapWindowUnit(String mapWindowUnit);

	public String getMapWindowUnit();

	public String getPath();

	public void setPath(String path);

	public CartographicLegend getCartographicLegend();

	public void setCartographicLegend(CartographicLegend cartographicLegend);

	public Object clone() throws CloneNotSupportedException;

	/**
	 * Retourne le nom d'une table.
	 * 
	 * @param table
	 * @return
	 */
	public String getTableName(Table table);

	/**
	 * Retourne la table d'un workspace.
	 * 
	 * @param name
	 * @return
	 */
	public Table getTable(String name);

	/**
	 * Retourne le fichier des tables de ce workspace.
	 * 
	 * @return
	 */
	public File[] getTabFiles();

	/**
	 * Retourne les tables de ce workspace. La vue à l'écran est ignorée.
	 * 
	 * @return
	 */
	public Table[] getTables();

	public String[] getTableNames();

	/**
	 * Registers a table by file under name, replacing any table already held under that name.
	 */
	public Table addTable(String name, File file);

	/**
	 * Registers an in-memory table under name, replacing any file-backed entry of that name.
	 */
	public void addTable(String name, Table table);

	public Table removeTable(String name);

	/**
	 * Retourne la liste des tables cachés. La méthode comparera les tables avec
	 * les objets dans le Geoset.
	 * 
	 * @return
	 */
	public Table[] getHiddenTables();

	public Context getContext();

	public void setContext(Context context);
	
	public Workspace getWorkspace();
	
	public void setWorkspace(Workspace workspace);
	
	public void setMICharset(String micharset);
	
	public String getMICharset();
	
	public void setCharset(String charset);
	
	public String getCharset();
	
	public void setSetWindow(String setWindow);
	
	public String getSetWindow();
	
}
