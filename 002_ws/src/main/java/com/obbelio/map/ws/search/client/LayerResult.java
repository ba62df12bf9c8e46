/*
 * Serializable bean that Axis reads and writes through its getter and setter pairs. A SearchResult
 * holds one per layer, and each one pairs a description of columns with the features found.
 */
package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the LayerResult XML type: the features found in one layer and the description of
 * their columns.
 */
public class LayerResult implements java.io.Serializable {
    private String name;
    private String alias;
    private String layerId;
    /**
     * Reference fields stay null until the deserializer or a caller sets them, so readers check
     * featureResultInfo and results for null before use.
     */
    private FeatureInfoResult featureResultInfo;
    private FeatureResult[] results;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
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

    public void setResults(FeatureResult[] results) {
        this.results = results;
    }
}
