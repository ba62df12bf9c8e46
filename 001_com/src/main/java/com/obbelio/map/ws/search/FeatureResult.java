/*
 * Collects one feature's values together with its geometry info. The constructor starts with an
 * empty value array and a new FeatureGeometryInfo, so neither getter returns null unless a setter
 * stores null.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

public class FeatureResult implements Serializable {
	private FeatureValueResult[] featureValues;
	private FeatureGeometryInfo featureGeometryInfo;

	public FeatureResult() {
		this.featureGeometryInfo = new FeatureGeometryInfo();
		this.featureValues = new FeatureValueResult[0];
	}

	public FeatureValueResult[] getFeatureValues() {
		return featureValues;
	}

	public void setFeatureValues(FeatureValueResult[] fieldsValue) {
		this.featureValues = fieldsValue;
	}
	
	/**
	 * Copies into an array one slot longer and places the new value at the old length; for
	 * example, the fourth call stores at index 3. A null array is replaced by an empty one first.
	 */
	public void addFeatureValue(FeatureValueResult featureValue) {

		if (this.featureValues == null) {
			this.featureValues = new FeatureValueResult[0];
		}

		FeatureValueResult[] temp = new FeatureValueResult[featureValues.length + 1];
		System.arraycopy(featureValues, 0, temp, 0, featureValues.length);
		temp[featureValues.length] = featureValue;
		featureValues = temp;

	}

	public FeatureGeometryInfo getFeatureGeometryInfo() {
		return featureGeometryInfo;
	}

	public void setFeatureGeometryInfo(FeatureGeometryInfo featureGeometryInfo) {
		this.featureGeometryInfo = featureGeometryInfo;
	}
}
