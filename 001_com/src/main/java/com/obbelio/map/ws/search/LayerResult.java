package com.obbelio.map.ws.search;

import java.io.Serializable;

/**
 * The features kept in one layer, with the description of their columns.
 */
public class LayerResult implements Serializable {
	private String name;
	private String alias;
	private String layerId;
	private FeatureInfoResult featureResultInfo;
	private FeatureResult[] results = new FeatureResult[0];

	public LayerResult(String name, String alias) {
		this.name = name;
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getLayerId() {
		return layerId;
	}

	public void setLayerId(String layerId) {
		this.layerId = layerId;
	}

	public FeatureInfoResult getFeatureResultInfo() {
		return featureResultInfo;
	}

	public void setFeatureResultInfo(FeatureInfoResult featureResultInfo) {
		this.featureResultInfo = featureResultInfo;
	}

	public FeatureResult[] getResults() {
		return results;
	}

	public void addResultFeature(FeatureResult feature) {
		FeatureResult[] temp = new FeatureResult[results.length + 1];
		System.arraycopy(results, 0, temp, 0, results.length);
		temp[results.length] = feature;
		results = temp;
	}
}
