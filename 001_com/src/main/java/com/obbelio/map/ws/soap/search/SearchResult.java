/*
 * Collects the per-layer results of one point search, in the order the layers were searched.
 */
package com.obbelio.map.ws.soap.search;

import java.io.Serializable;

public class SearchResult implements Serializable {
	private LayerResult[] layers = new LayerResult[0];

    public LayerResult[] getLayers() {
        return layers;
    }

    public void setLayers(LayerResult[] layers) {
        this.layers = layers;
    }

    /**
     * Appends by copying into an array one slot longer. A null array is first replaced by an empty
     * one.
     */
    public void addLayerResult(LayerResult layer) {
        if (layers == null) {
            layers = new LayerResult[0];
        }
        LayerResult[] temp = new LayerResult[layers.length + 1];
        System.arraycopy(layers, 0, temp, 0, layers.length);
        temp[layers.length] = layer;
        layers = temp;
    }
}
