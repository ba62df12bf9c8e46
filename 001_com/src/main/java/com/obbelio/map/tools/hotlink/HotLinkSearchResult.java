/*
 * Holds one layer's search outcome as mutable properties: the layer name, its field names and the
 * matching rows.
 */
package com.obbelio.map.tools.hotlink;

import java.util.List;

public class HotLinkSearchResult {
	
	private String layerName;
	/**
	 * Each element is read as a row list, and RedirectHotlinkAction takes index 1 of each row as
	 * the URL.
	 */
	private List results;
	private List fields;
	
	public HotLinkSearchResult(String layerName, List fields, List results) {
		this.layerName = layerName;
		this.fields = fields;
		this.results = results;
	}


	public String getLayerName() {
		return layerName;
	}


	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}


	public List getResults() {
		return results;
	}

	public void setResults(List results) {
		this.results = results;
	}

	public List getFields() {
		return fields;
	}

	public void setFields(List fields) {
		this.fields = fields;
	}

}
