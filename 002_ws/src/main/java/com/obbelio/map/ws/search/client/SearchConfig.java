package com.obbelio.map.ws.search.client;

/**
 * Options of a search at point, sent to the server's SearchService: caps of zero or less
 * set no limit; geometry asks for the features' geometry.
 */
public class SearchConfig implements java.io.Serializable {
    private int maxTotalResults = -1;
    private int maxResults = -1;
    private boolean geometry;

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

    public boolean isGeometry() {
        return geometry;
    }

    public void setGeometry(boolean geometry) {
        this.geometry = geometry;
    }
}
