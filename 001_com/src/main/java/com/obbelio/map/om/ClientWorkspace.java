package com.obbelio.map.om;

import java.io.File;

/**
 * This class is a well kwown component between client and server.
 * It perform the same functionalities as the serverWorkspace
 * to make a coverning role on the the client side. ClientWorkspace
 * are used to be serialized and deserialized to and from WorkspaceWrapper.
 * Here the description, key, title and properties fields are
 * never used, neither set or retrieve.
*/
public class ClientWorkspace implements Workspace {
	/**
	 * This is an implementation of the WorkspaceWORAspect to implement
	 * most of the worspace interface wrapping the WOR interface.
	 */
	private WorkspaceWORAspect workspaceWORAspect;

	/**
	 * Constructor for ClientWorkspace. 
	 * @param context the context is needed for any actions which
	 * require access to the inner presentation layer.  For example,
	 * access to the preferences, the base gui, etc.
	 *  Wraps some of the functionality of the ClientWorkspace
	 * object which are related to the WOR file.
	 */
	public ClientWorkspace(Context context) {
		// The aspect and this workspace reference each other; most accessors below simply delegate
		// to it.
		workspaceWORAspect = new WorkspaceWORAspectImpl();
		workspaceWORAspect.setContext(context);
		workspaceWORAspect.setWorkspace(this);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getCartographicLegend()
	 */
	public CartographicLegend getCartographicLegend() {
		return workspaceWORAspect.getCartographicLegend();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getContext()
	 */
	public Context getContext() {
		// Read back from the aspect, so it reflects the last setContext call, not the constructor
		// argument.
		return workspaceWORAspect.getContext();
	}

	/**
	 * The description is generally used for parent workspace in which
	 * the workspace is contained. There's no such issue in the map
	 * client, returns null.
	 * @see com.obbelio.map.om.Workspace#getDescription()
	 */
	public String getDescription() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getGeoset()
	 */
	public Geoset getGeoset() {
		return workspaceWORAspect.getGeoset();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getHiddenTables()
	 */
	public Table[] getHiddenTables() {
		return workspaceWORAspect.getHiddenTables();
	}

	/**
	 * The key is a written path and used only on server, returns
	 * null.
	 * @see com.obbelio.map.om.Workspace#getKey()
	 */
	public String getKey() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getMapWindowHeigth()
	 */
	public double getMapWindowHeigth() {
		return workspaceWORAspect.getMapWindowHeigth();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getMapWindowUnit()
	 */
	public String getMapWindowUnit() {
		return workspaceWORAspect.getMapWindowUnit();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getMapWindowWidth()
	 */
	public double getMapWindowWidth() {
		return workspaceWORAspect.getMapWindowWidth();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getPath()
	 */
	public String getPath() {
		return workspaceWORAspect.getPath();
	}

	/**
	 * Always returns null (the parameters are not used by the generic)
	 * properties panel.
	 * @see com.obbelio.map.om.Workspace#getProperties()
	 */
	public WorkspaceProperties getProperties() {
		return null;
	}

	/**
	 * Always returns null (the parameters are not used by the generic)
	 * properties panel.
	 * @see com.obbelio.map.om.Workspace#getProperty(java.lang.String)
	 */
	public String getProperty(String key) {
		return null;
	}

	/**
	 * Always returns null (the parameters are not used by the generic)
	 * properties panel.
	 * @see com.obbelio.map.om.Workspace#getProperty(java.lang.String,
	 *      java.lang.String)
	 */
	public String getProperty(String key, String defaultValue) {
		// The default value is ignored as well; callers always get null, never defaultValue.
		return null;
	}

	/**
	 * The screen resolution is not tracked in the map client.
	 *
	 * @return always -1.
	 */
	public int getScreenResolution() {
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getTabFiles()
	 */
	public File[] getTabFiles() {
		return workspaceWORAspect.getTabFiles();
	}

	/**
	 * Get the table associated with the given name.
	 *
	 * @param name the logical name of the table
	 *
	 * @return the requested table, or null.
	 */
	public Table getTable(String name) {
		return workspaceWORAspect.getTable(name);
	}

	/**
	 * Get the tables associated with this workspace.
	 *
	 * @return the tables associated with this workspace.
	 */
	public Table[] getTables() {
		return workspaceWORAspect.getTables();
	}

	/**
	 * The timestamp is not tracked by the client workspace.
	 *
	 * @return always -1.
	 */
	public long getTimeStamp() {
		// A value passed to setTimeStamp only reaches the WOR aspect; it is never returned here.
		return -1;
	}

	/**
	 * Get the workspaces title
	 * It is, as the description, a server side information.
	 *
	 * @return null.
	 */
	public String getTitle() {
		return null;
	}

	/**
	 * The workspace here is itself.
	 *
	 * @return the workspace (this)
	 */
	public Workspace getWorkspace() {
		return this;
	}

	/**
	 * No zip file is associated with the client workspace.
	 * 
	 * @return null.
	 */
	public File getZipFile() {
		return null;
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Identity hash, consistent with the identity equals inherited from Object.
		return super.hashCode();
	}

	/**
	 * Does nothing (@see {@link #getProperty(String)})
	 */
	public void removeProperty(String key) {
	}

	/**
	 * Does nothing (@see {@link #getProperty(String)})
	 */
	public void saveProperties() {
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setCartographicLegend(com.obbelio.map.om.CartographicLegend)
	 */
	public void setCartographicLegend(
		CartographicLegend cartographicLegend) {
		workspaceWORAspect.setCartographicLegend(cartographicLegend);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setContext(com.obbelio.map.om.Context)
	 */
	public void setContext(Context context) {
		// Replaces only the aspect's context; getContext reads it back from there.
		workspaceWORAspect.setContext(context);
	}

	/**
	 * Do nothing (as #getDescription())
	 */
	public void setDescription(String description) {
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setGeoset(com.obbelio.map.om.Geoset)
	 */
	public void setGeoset(Geoset geoset) {
		workspaceWORAspect.setGeoset(geoset);
	}

	/**
	 * Do nothing (as #getKey())
	 */
	public void setKey(String key) {
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setMapWindowHeigth(double)
	 */
	public void setMapWindowHeigth(double mapWindowHeigth) {
		workspaceWORAspect.setMapWindowHeigth(mapWindowHeigth);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setMapWindowUnit(java.lang.String)
	 */
	public void setMapWindowUnit(String mapWindowUnit) {
		workspaceWORAspect.setMapWindowUnit(mapWindowUnit);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setMapWindowWidth(double)
	 */
	public void setMapWindowWidth(double mapWindowWidth) {
		workspaceWORAspect.setMapWindowWidth(mapWindowWidth);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setPath(java.lang.String)
	 */
	public void setPath(String path) {
		workspaceWORAspect.setPath(path);
	}

	/**
	 * Do nothing (@see {@link #getProperty(String)})
	 */
	public void setProperty(String key, String value) {
	}

	/**
	 * Always does nothing as it is not used in the map client.
	 *
	 * @param screenResolution the screen resolution the workspace was created for.
	 */
	public void setScreenResolution(int screenResolution) {
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getTableName(com.obbelio.map.om.Table)
	 */
	public String getTableName(Table table) {
		return workspaceWORAspect.getTableName(table);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getTableNames()
	 */
	public String[] getTableNames() {
		return workspaceWORAspect.getTableNames();
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#addTable(java.lang.String,
	 * java.io.File)
	 */
	public Table addTable(String name, File table){
		return workspaceWORAspect.addTable(name, table);
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#addTable(java.lang.String,
	 * com.obbelio.map.om.Table)
	 */
	public void addTable(String name, Table table){
		workspaceWORAspect.addTable(name, table);
	};

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#removeTable(java.lang.String)
	 */
	public Table removeTable(String name){
		return workspaceWORAspect.removeTable(name);
	};

	/**
	 * Passes the time stamp on to the WOR aspect.
	 * @param newTimeStamp the time stamp
	 */
	public void setTimeStamp(long newTimeStamp) {
		// Stored in the aspect only; getTimeStamp still returns -1.
		workspaceWORAspect.setTimeStamp(newTimeStamp);
	}

	/**
	 * Does nothing (@see {@link #getTitle()})
	 */
	public void setTitle(String title) {
	}

	/**
	 * Does nothing (conceptually not applicable for the CLientWorkspace)
	 */
	public void setWorkspace(Workspace workspace) {
	}

	/**
	 * Returns an informative string about this object.
	 * @return an informative string about this object.
	 */
	public String toString() {
		// Object's default class-name@hash form; no workspace data is included.
		return super.toString();
	}

	/**
	 * This workspace is clonable.
	 * @return a clone of this object
	 */
	public Object clone() throws CloneNotSupportedException {
		// The clone gets its own WOR aspect, bound back to the clone, and its own metadata, as a
		// server workspace's clone does; the aspect's clone needs a geoset.
		ClientWorkspace workspace = (ClientWorkspace) super.clone();
		workspace.workspaceWORAspect = (WorkspaceWORAspect) workspaceWORAspect.clone();
		workspace.workspaceWORAspect.setWorkspace(workspace);
		if (metadata != null)
			workspace.metadata = (TABMetadata) metadata.clone();
		return workspace;
	}

	/**
	 * The metadata keys and their associated values.
	 */
	private TABMetadata metadata = new TABMetadata();

	/**
	 * Get the metadata map.
	 *
	 * @return the metadata map.
	 */
	public TABMetadata getMetadata() {
		// Returns the held object itself, so changes made by callers are kept in this workspace.
		return metadata;
	}

	/**
	 * Sets the metadata map.
	 * @param metadata
	 */
	public void setMetadata(TABMetadata metadata) {
		// Null is accepted and is then what getMetadata returns.
		this.metadata = metadata;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setVersion(int)
	 */
	public void setVersion(int version) {
		workspaceWORAspect.setVersion(version);
	}

	/**
	 * Returns the version number held by the WOR aspect.
	 * @return int
	 */
	public int getVersion() {
		return workspaceWORAspect.getVersion();
	}

	/**
	 * Sets the geometry set window.
	 * @param setWindow
	 */
	public void setSetWindow(String setWindow) {
		workspaceWORAspect.setSetWindow(setWindow);
	}

	/**
	 * Returns the geometry set window.
	 * @return String
	 */
	public String getSetWindow() {
		return workspaceWORAspect.getSetWindow();
	}
	/**
	 * Both charsets are held on the workspace itself, not in the WOR aspect, so a clone copies
	 * them.
	 */
	private String micharset;
	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setMICharset(java.lang.String)
	 */
	public void setMICharset(String micharset) {
		this.micharset = micharset;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getMICharset()
	 */
	public String getMICharset() {
		return micharset;
	}

	private String charset;
	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#setCharset(java.lang.String)
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/* (non-Javadoc)
	 * @see com.obbelio.map.om.Workspace#getCharset()
	 */
	public String getCharset() {
		return charset;
	}
}
