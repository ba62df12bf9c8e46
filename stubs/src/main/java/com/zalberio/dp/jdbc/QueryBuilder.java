/* Stand-in for the mapping engine: rewrites a layer's spatial query for each kind of search. */
package com.zalberio.dp.jdbc;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

public interface QueryBuilder {

    SpatialQueryDef queryAll(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams) throws Exception;

    SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, DoubleRect rect) throws Exception;

    SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, DoublePoint point) throws Exception;

    SpatialQueryDef queryInRadius(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, DoublePoint point, double radius) throws Exception;

    SpatialQueryDef queryInRegion(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, VectorGeometry region) throws Exception;

    SpatialQueryDef queryByAttribute(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, String searchColumn, Attribute attribute) throws Exception;

    SpatialQueryDef queryByAttributes(MapJ mapj, Layer layer, SpatialQueryDef queryDef, List columnNames,
            QueryParams queryParams, List attNames, List attOperators, List attValues) throws Exception;

    SpatialQueryDef queryByPrimaryKey(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
            QueryParams queryParams, String[] idColumns, PrimaryKey[] keys) throws Exception;
}
