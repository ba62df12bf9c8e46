/*
 * Implements every search hook of the mapping library's JDBC query builder by returning the query
 * definition it receives, untouched. The rectangle, point, radius, region, keys and attribute
 * conditions passed in never narrow the query.
 */
package com.obbelio.map.loader;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.QueryBuilder;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.List;

/**
 * A query builder that leaves the layer's query as it was given: every search runs the query
 * definition unchanged, with no spatial or attribute condition added.
 */
public class IdentityQueryBuilder implements QueryBuilder, Serializable {

    /**
     * The rectangle is not read, so a search by area yields the same definition as queryAll.
     */
    public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                            QueryParams queryParams, DoubleRect rect) throws Exception {
        return queryDef;
    }

    /**
     * The point is not used, and a null queryDef comes back as null.
     */
    public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                        QueryParams queryParams, DoublePoint point) throws Exception {
        return queryDef;
    }

    public SpatialQueryDef queryAll(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                    QueryParams queryParams) throws Exception {
        return queryDef;
    }

    public SpatialQueryDef queryByAttribute(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                            QueryParams queryParams, String searchColumn, Attribute attribute) throws Exception {
        return queryDef;
    }

    public SpatialQueryDef queryInRegion(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                         QueryParams queryParams, VectorGeometry region) throws Exception {
        return queryDef;
    }

    /**
     * Neither the point nor the radius is read, so a radius of 0 or any other value changes
     * nothing.
     */
    public SpatialQueryDef queryInRadius(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                         QueryParams queryParams, DoublePoint point, double radius) throws Exception {
        return queryDef;
    }

    /**
     * The id columns and keys are ignored, so a lookup by key gets the whole query rather than
     * only the matching rows.
     */
    public SpatialQueryDef queryByPrimaryKey(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                             QueryParams queryParams, String[] idColumns, PrimaryKey[] keys) throws Exception {
        return queryDef;
    }

    /**
     * The raw Lists of names, operators and values are never read, so their lengths need not
     * match.
     */
    public SpatialQueryDef queryByAttributes(MapJ mapj, Layer layer, SpatialQueryDef queryDef, List columnNames,
                                             QueryParams queryParams, List attNames, List attOperators, List attValues)
            throws Exception {
        return queryDef;
    }
}
