package com.obbelio.map.ws.search;

import java.io.Serializable;

/**
 * One layer of a configured search, found by its id or else by its name. Null column names mean
 * all columns; a maxResults of zero or less sets no per-layer cap.
 */
public class LayerConfig implements Serializable {
	private String layerId;
	private String name;
	private String[] columnsName;
	private int maxResults = -1;

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String[] getColumnsName() {
		return columnsName;
	}

	public void setColumnsName(String[] columnsName) {
		this.columnsName = columnsName;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
}
