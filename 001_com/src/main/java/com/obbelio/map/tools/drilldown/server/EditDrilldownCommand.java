package com.obbelio.map.tools.drilldown.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * setWorkspace must be called before execute. The layer arrays and label columns are read through
 * the getters afterwards.
 */
public class EditDrilldownCommand implements Command {

	private DrilldownManager drilldownManager;

	private LayerInterface[] tablesInDrilldown;

	private LayerInterface[] tablesNotInDrilldown;

	private LayerInterface[] allTables;
	
	private Workspace workspace;
	
	/**
	 * Keys are layer IDs converted to strings. Values may be null when the manager reports no
	 * label column.
	 */
	private Map layerLabel = new TreeMap();

	/**
	 * Loads the drilldown manager named in the workspace properties and sorts
	 * the workspace table layers into those used in the drilldown and the rest
	 * 
	 * @throws Exception
	 *             if problems are encountered while executing the command
	 */
	public void execute() throws Exception {

		// Without a workspace, execute fails with RuntimeException "command.not.ready".
		if (!isReadyToCallExecute()) {
			throw new RuntimeException("command.not.ready");
		}
		workspace.getProperties().loadProperties();
		String drilldownManagerName = workspace.getProperty("com.obbelio.map.tools.drilldown.server.hierarchyManager");

		// The named class needs a public no-argument constructor. Any failure to load, create or
		// register it is ignored. Tables are then sorted with whatever manager the field already
		// holds, and when that is null every table counts as not in the drilldown.
		if (drilldownManagerName != null) {
			try {
				DrilldownManager manager = (DrilldownManager) Class.forName(drilldownManagerName.trim()).newInstance();
				manager.registerDrilldownLayers(workspace);
				drilldownManager = manager;
			} catch (Exception e) {
				drilldownManagerName = null;
			}
		}

		Vector vTablesInDrilldown = new Vector();
		Vector vTablesNotInDrilldown = new Vector();
		Vector vAllTables = new Vector();
		layerLabel.clear();

		Geoset layers = workspace.getGeoset();
		// Only TableLayer entries are sorted, in geoset order. Other layer types appear in none of
		// the three arrays.
		for (int i = 0; i < layers.size(); i++) {
			if (layers.layerAt(i) instanceof TableLayer) {
				TableLayer table = (TableLayer) layers.layerAt(i);

				vAllTables.add(table);
				if (drilldownManager != null && drilldownManager.isTableUsedInDrilldown(workspace, table)) {
					vTablesInDrilldown.add(table);
					layerLabel.put(table.getLayerID()+"", drilldownManager.getTableLabelColumn(workspace, table));
				} else {
					vTablesNotInDrilldown.add(table);
				}
			}
		}
		// The arrays are rebuilt on every execute and are empty, never null, when there are no
		// tables.
		tablesInDrilldown = new LayerInterface[vTablesInDrilldown.size()];
		vTablesInDrilldown.copyInto(tablesInDrilldown);
		tablesNotInDrilldown = new LayerInterface[vTablesNotInDrilldown.size()];
		vTablesNotInDrilldown.copyInto(tablesNotInDrilldown);

		allTables = new LayerInterface[vAllTables.size()];
		vAllTables.copyInto(allTables);

		if (tablesInDrilldown == null)
			throw new NullPointerException("tablesInDrilldown cannot be null");
		if (tablesNotInDrilldown == null)
			throw new NullPointerException("tablesNotInDrilldown cannot be null");
		if (allTables == null)
			throw new NullPointerException("allTables can no be nul");

	}

	/**
	 * Returns true if it is ready to call execute()
	 */
	public boolean isReadyToCallExecute() {
		if (workspace != null)
			return true;
		return false;
	}

	/**
	 * Returns the drilldownManager.
	 * 
	 * @return the drilldownManager
	 */
	public DrilldownManager getDrilldownManager() {
		return drilldownManager;
	}
	
	/**
	 * Returns the tablesInDrilldown.
	 * 
	 * @return the tablesInDrilldown
	 */
	public LayerInterface[] getTablesInDrilldown() {
		return tablesInDrilldown;
	}
	
	/**
	 * Returns the allTables.
	 * 
	 * @return the allTables
	 */
	public LayerInterface[] getAllTables() {
		return allTables;
	}
	
	/**
	 * Returns the tablesNotInDrilldown.
	 * 
	 * @return the tablesNotInDrilldown
	 */
	public LayerInterface[] getTablesNotInDrilldown() {
		return tablesNotInDrilldown;
	}

	/**
	 * Returns the label column for a given layer ID
	 * 
	 * @param layerID
	 * @return the label column of the layer (null if the layer is not used in
	 *         the drilldown)
	 */
	public String getLabelColumn(String layerID) {
		return (String) layerLabel.get(layerID);
	}

	/**
	 * Returns the workspace.
	 * 
	 * @return the workspace
	 */
	public Workspace getWorkspace() {
		return workspace;
	}

	/**
	 * Reset this instance of the command object
	 */
	public void reset() {
	}

	/**
	 * @param drilldownManager
	 *            the drilldownManager to set
	 */
	protected void setDrilldownManager(LocationBaseDrilldownManager drilldownManager) {
		this.drilldownManager = drilldownManager;
	}

	/**
	 * @param newWorkspace
	 *            the workspace to set
	 */
	public void setWorkspace(Workspace newWorkspace) {
		this.workspace = newWorkspace;
	}

}
