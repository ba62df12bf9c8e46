package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the FeatureValueResult XML type: one value of a found feature, null when the value
 * is null or could not be read.
 */
public class FeatureValueResult implements java.io.Serializable {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
