/* Stand-in for the mapping engine: an SQL query and the description of its spatial columns. */
package com.zalberio.dp.jdbc;

import java.io.Serializable;

public class SpatialQueryDef implements Serializable {

    private final String query;
    private final SpatialQueryMetaData spatialQueryMetaData;

    public SpatialQueryDef(String query, SpatialQueryMetaData spatialQueryMetaData) {
        this.query = query;
        this.spatialQueryMetaData = spatialQueryMetaData;
    }

    public String getQuery() {
        return query;
    }

    public SpatialQueryMetaData getSpatialQueryMetaData() {
        return spatialQueryMetaData;
    }
}
