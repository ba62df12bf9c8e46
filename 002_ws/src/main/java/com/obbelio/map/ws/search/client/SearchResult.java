package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the SearchResult XML type: the layer results of a search, in search order.
 */
public class SearchResult implements java.io.Serializable {
    private LayerResult[] layers;

    public LayerResult[] getLayers() {
        return layers;
    }

    public void setLayers(LayerResult[] layers) {
        this.layers = layers;
    }
}
