package com.obbelio.map.om;

import com.obbelio.map.tools.display.ToolConfig;

/**
 * A column of a table layer, ordered by the display order set for it in the workspace.
 */
public class TableColumn {

	private String name;

	private int order;

	/**
	 * The order is read once, from the workspace property of the column; 0 when unset.
	 */
	public TableColumn(TableLayer tableLayer, String name, Workspace workspace) {
		this.name = name;
		this.order = ToolConfig.getOrder(name, tableLayer.getLayerID(), workspace);
	}

	public String getName() {
		return name;
	}

	public int getOrder() {
		return order;
	}
}
