package com.obbelio.map.tools.drilldown.server;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.util.DoubleRect;

/**
 * DrilldownManager changes the view by zooming in/out to the level just above
 * or below the current.
 */

public interface DrilldownManager extends LoaderListener {

	// Success
	static public final int NO_ERROR = 0;

	// click did not hit target layer
	static public final int FEATURE_NOT_FOUND = 1;

	// already at maximum level, stayed at same level
	static public final int MAXIMUM_LEVEL = 2;

	// bottom level, stayed at same level
	static public final int MINIMUM_LEVEL = 3;

	/**
	 * Returns one of the codes above. x and y may be -1 when the request held no usable
	 * coordinate.
	 */
	public int drilldownAt(MapWrapper mapWrapper, int x, int y) throws Exception;

	/**
	 * Callers read this only after a NO_ERROR result and apply it directly as the new map bounds.
	 */
	public DoubleRect getNextBounds();

	/**
	 * Returns one of the codes above. The view itself is not changed here; callers apply
	 * getNextBounds.
	 */
	public int rollup(MapWrapper mapWrapper) throws Exception;

	/**
	 * Called once, right after the manager is created by reflection, and before the table queries
	 * below.
	 */
	public void registerDrilldownLayers(Workspace workspace) throws Exception;

	/**
	 * Tells if a given table is in the monitoring list of the manager
	 * 
	 * @param workspace
	 *            the current workspace
	 * @param table
	 *            the table to be tested
	 * @return true if the table is being monitored
	 */
	public boolean isTableUsedInDrilldown(Workspace workspace, TableLayer table);

	/**
	 * Returns the label column for a given table
	 * 
	 * @param workspace
	 *            the current workspace
	 * @param table
	 *            the table
	 * @return the label column if there is one, null otherwise
	 */
	public String getTableLabelColumn(Workspace workspace, TableLayer table);
}
