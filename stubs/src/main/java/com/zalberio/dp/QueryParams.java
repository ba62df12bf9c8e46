/* Stand-in for the mapping engine: what a query fetches (geometry, renditions, label point, raster,
   primary key) and how a search region selects features. */
package com.zalberio.dp;

import java.io.Serializable;

public class QueryParams implements Serializable {

    /** Attributes only. */
    public static final QueryParams EMPTY_PARAMS = new QueryParams(false, false, false, false, false, false, SearchType.mbr);
    public static final QueryParams GEOM_ONLY_PARAMS = new QueryParams(true, false, false, false, false, false, SearchType.mbr);
    public static final QueryParams GEOM_AND_RENDITION_PARAMS = new QueryParams(true, true, false, false, false, false,
            SearchType.mbr);
    public static final QueryParams ALL_PARAMS = new QueryParams(true, true, true, true, true, true, SearchType.mbr);
    public static final QueryParams m_defaultQP = ALL_PARAMS;

    private SearchType searchType;
    private boolean geometry;
    private boolean rendition;
    private boolean labelRendition;
    private boolean labelPoint;
    private boolean raster;
    private boolean primaryKey;

    /** Fetches everything, selecting by bounds. */
    public QueryParams() {
        this(ALL_PARAMS);
    }

    public QueryParams(QueryParams other) {
        this(other.geometry, other.rendition, other.labelRendition, other.labelPoint, other.raster, other.primaryKey,
                other.searchType);
    }

    /** Fetches the primary key too. */
    public QueryParams(SearchType searchType, boolean geometry, boolean rendition, boolean labelRendition,
            boolean labelPoint, boolean raster) {
        this(geometry, rendition, labelRendition, labelPoint, raster, true, searchType);
    }

    public QueryParams(boolean geometry, boolean rendition, boolean labelRendition, boolean labelPoint,
            boolean raster, boolean primaryKey, SearchType searchType) {
        this.searchType = searchType;
        this.geometry = geometry;
        this.rendition = rendition;
        this.labelRendition = labelRendition;
        this.labelPoint = labelPoint;
        this.raster = raster;
        this.primaryKey = primaryKey;
    }

    /** Fetches the primary key too. */
    public QueryParams(boolean geometry, boolean rendition, boolean labelRendition, boolean labelPoint,
            boolean raster, SearchType searchType) {
        this(searchType, geometry, rendition, labelRendition, labelPoint, raster);
    }

    public SearchType getSearchType() { return searchType; }
    public void setSearchType(SearchType searchType) { this.searchType = searchType; }
    public boolean getGeometry() { return geometry; }
    public void setGeometry(boolean geometry) { this.geometry = geometry; }
    public boolean getRendition() { return rendition; }
    public void setRendition(boolean rendition) { this.rendition = rendition; }
    public boolean getLabelRendition() { return labelRendition; }
    public void setLabelRendition(boolean labelRendition) { this.labelRendition = labelRendition; }
    public boolean getLabelPoint() { return labelPoint; }
    public void setLabelPoint(boolean labelPoint) { this.labelPoint = labelPoint; }
    public boolean getRaster() { return raster; }
    public void setRaster(boolean raster) { this.raster = raster; }
    public boolean getPrimaryKey() { return primaryKey; }
    public void setPrimaryKey(boolean primaryKey) { this.primaryKey = primaryKey; }
}
