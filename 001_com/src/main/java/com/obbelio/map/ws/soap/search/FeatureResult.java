/*
 * Holds the attribute values of one found feature, in the same column order as the layer's
 * FeatureInfoResult.
 */
package com.obbelio.map.ws.soap.search;

import com.obbelio.map.ws.search.FeatureValueResult;

import java.io.Serializable;

public class FeatureResult implements Serializable {
	private FeatureValueResult[] featureValues = new FeatureValueResult[0];

    //getters & setters


    public FeatureValueResult[] getFeatureValues() {
        return featureValues;
    }

    public void setFeatureValues(FeatureValueResult[] fieldsValue) {
        this.featureValues = fieldsValue;
    }

    //utility methods

    public void addFeatureValue(FeatureValueResult value) {
        // A null array, as left by setFeatureValues(null), is replaced by an empty one. Each value
        // is then appended by copying into an array one slot longer, which keeps the insertion
        // order.
        if (featureValues == null) {
            featureValues = new FeatureValueResult[0];
        }
        FeatureValueResult[] temp = new FeatureValueResult[featureValues.length + 1];
        System.arraycopy(featureValues, 0, temp, 0, featureValues.length);
        temp[featureValues.length] = value;
        featureValues = temp;
    }
}
