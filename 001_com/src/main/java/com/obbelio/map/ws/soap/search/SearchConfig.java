/*
 * Carries the caller's options for a configured point search: the layers to search, each with its
 * own column list and cap; whether geometry is requested; and a cap on results across all layers.
 */
package com.obbelio.map.ws.soap.search;

import com.obbelio.map.ws.search.LayerConfig;

import java.io.Serializable;

public class SearchConfig implements Serializable {
    /**
     * The default of -1 means no total cap, because MapSearcher applies the cap only when it is
     * above zero.
     */
    private int maxTotalResults = -1;
    private int maxResults = -1;
    private boolean geometry;
    private LayerConfig[] layers;

    public int getMaxTotalResults() {
        return maxTotalResults;
    }

    public void setMaxTotalResults(int maxTotalResults) {
        this.maxTotalResults = maxTotalResults;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    public LayerConfig[] getLayers() {
        return layers;
    }

    public void setLayers(LayerConfig[] layers) {
        this.layers = layers;
    }

    public boolean isGeometry() {
        return geometry;
    }

    public void setGeometry(boolean geometry) {
        this.geometry = geometry;
    }
}
