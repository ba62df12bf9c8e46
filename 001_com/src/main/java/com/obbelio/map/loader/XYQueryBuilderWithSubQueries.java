/*
 * Builds SQL for spatial and attribute queries on a table that stores geometry as separate x and y
 * columns. It wraps the layer's base query as a derived table aliased q and filters it in an outer
 * SELECT. Each query method picks the base query, where the inherited query field overrides the
 * one in queryDef, and lets getSubQuery optionally insert the x and y columns.
 * buildFinalSpatialQuery then wraps the result and adds a condition. Rectangle and point queries
 * filter on the x and y columns, attribute and primary-key lookups all go through
 * queryByAttributes, and region and radius queries throw UnsupportedOperationException.
 */
package com.obbelio.map.loader;

import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.dp.jdbc.SpatialQueryMetaData;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The XYQueryBuilderWithSubQueries class generates spatial queries for tables with separate columns for the x and y geometry values.
 */
public class XYQueryBuilderWithSubQueries extends AbstractQueryBuilder
{
    private static Log log = LogFactory.getLog(XYQueryBuilderWithSubQueries.class);
    /**
     * Read on every getSubQuery call; while false, the base query is never changed.
     */
    private boolean addXY = false;
    /**
     * Alias given to the wrapped base query in every FROM (...) clause this class builds.
     */
    private final String SUB_QUERY_NAME = "q";

    public XYQueryBuilderWithSubQueries()
    {
        m_quoteChar = "";
    }

    /**
     * Uses strict inequalities, so a row lying exactly on a rectangle edge is not matched. For
     * example, a rect of 0..10 by 0..5 with columns X and Y gives " (X > 0.0 AND X < 10.0 AND Y >
     * 0.0 AND Y < 5.0)". The WHERE keyword is not included.
     */
    protected String buildSpatialCondition(SpatialQueryDef queryDef, DoubleRect rect) throws Exception
    {
        StringBuffer whereClause = new StringBuffer();


        SpatialQueryMetaData metaData = queryDef.getSpatialQueryMetaData();
        String xColumn = metaData.getXColumn();
        String yColumn = metaData.getYColumn();

        whereClause.append(" (" + xColumn + " > " + rect.xmin + " AND " + xColumn + " < " + rect.xmax + " AND " +
                           yColumn + " > " + rect.ymin + " AND " + yColumn + " < " + rect.ymax + ")");
        return whereClause.toString();
    }

    public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                            QueryParams queryParams, DoubleRect rect) throws Exception
    {

        String query = queryDef.getQuery();

        // A non-null query set on the builder takes priority over the query carried by queryDef.
        if (this.query != null)
            query = this.query;

        String spatialCondition = "";
        // When a rectangle where clause is configured, it replaces the generated bounding-box
        // condition.
        if (searchWithinRectangleWhereClause != null)
            spatialCondition = replaceSpatialCondition(rect);
        else
            spatialCondition = buildSpatialCondition(queryDef, rect);

        // The outer select list is computed from queryDef before the base query is rewrapped.
        String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

        // Wrapped with m_outMetaData so that getSubQuery reads the x and y column names from that
        // metadata.
        SpatialQueryDef sqd = new SpatialQueryDef(query, m_outMetaData);

        query = getSubQuery(sqd, queryParams);

        // Produces roughly "SELECT ... FROM (base) q " plus the spatial condition added by
        // addSpatialCondition.
        sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);

        log.info("queryInRectangle sql: " + sqd.getQuery());

        return sqd;

    }

    public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                        QueryParams queryParams, DoublePoint point) throws Exception
    {
        String query = queryDef.getQuery();
        if (this.query != null)
            query = this.query;
        // A point query becomes a rectangle query on a small box around the point built by
        // buildRectBuffer, and from here on it follows the same steps as queryInRectangle.
        DoubleRect rect = buildRectBuffer(mapj, layer, point, queryDef);
        String spatialCondition = "";
        if (searchWithinRectangleWhereClause != null)
            spatialCondition = replaceSpatialCondition(rect);
        else
            spatialCondition = buildSpatialCondition(queryDef, rect);

        String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

        SpatialQueryDef sqd = new SpatialQueryDef(query, m_outMetaData);

        query = getSubQuery(sqd, queryParams);
        sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
        log.info("queryAtPoint sql: " + sqd.getQuery());

        return sqd;
    }

    public SpatialQueryDef queryAll(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                    QueryParams queryParams) throws Exception
    {
        String query = queryDef.getQuery();
        if (this.query != null)
            query = this.query;

        queryDef.getSpatialQueryMetaData();
        String selectClause = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

        // queryAll adds no spatial condition, so the rectangle mark is stripped from the base
        // query before it is wrapped.
        String queryAllQuery = removeSearchWithninRectangleQueryMark(query);

        SpatialQueryDef sqd = new SpatialQueryDef (queryAllQuery, m_outMetaData);

        // Gives for example "FROM (SELECT X,Y,a FROM t) q " when x and y are injected.
        String fromclause = new StringBuilder().append("FROM (").append(getSubQuery(sqd, queryParams)).append(") ").append(SUB_QUERY_NAME).append(" ").toString();

        // No WHERE clause is appended, so every row of the wrapped query is returned.
        SpatialQueryDef result = new SpatialQueryDef(selectClause + " " + fromclause, m_outMetaData);
        log.info("queryAll sql: " + result.getQuery());
        return result;

    }

    public SpatialQueryDef queryByAttribute(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                            QueryParams queryParams, String searchColumn, Attribute attribute) throws Exception
    {
        // A single attribute lookup is turned into a one-element equality condition on
        // searchColumn and then delegated.
        List columnNamesList = Arrays.asList(columnNames);
        List attNames = new ArrayList();
        List attOperators = new ArrayList();
        List attValues = new ArrayList();
        attNames.add(searchColumn);
        attOperators.add(AttOperator.eq);
        AttTuple tuple = new AttTuple(attribute);
        attValues.add(tuple);
        return queryByAttributes(mapj, layer, queryDef, columnNamesList, queryParams, attNames, attOperators, attValues);
    }

    public SpatialQueryDef queryInRegion(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                         QueryParams queryParams, VectorGeometry region) throws Exception
    {
        throw new UnsupportedOperationException("query not supported for this QueryBuilder");
    }

    public SpatialQueryDef queryInRadius(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                         QueryParams queryParams, DoublePoint point, double radius) throws Exception
    {
        throw new UnsupportedOperationException("query not supported for this QueryBuilder");
    }

    public SpatialQueryDef queryByPrimaryKey(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String columnNames[],
                                             QueryParams queryParams, String[] idColumns, PrimaryKey[] keys) throws Exception
    {
        List columnNamesList = toList(columnNames);
        List attNames = new ArrayList();
        List attOperators = new ArrayList();
        List attValues = new ArrayList();

        // Fills the three lists from the keys and the layer's table info, and the rest reuses the
        // attribute query path.
        extractPrimaryKeyToLists(layer.getTableInfo(), keys, attNames, attOperators, attValues);
        return queryByAttributes(mapj, layer, queryDef, columnNamesList, queryParams, attNames, attOperators, attValues);
    }

    public SpatialQueryDef queryByAttributes(MapJ mapj, Layer layer, SpatialQueryDef queryDef, List columnNames,
                                             QueryParams queryParams, List attNames, List attOperators, List attValues) throws Exception
    {
        String query = queryDef.getQuery();

        if (this.query != null)
            query = this.query;

        String attWhereClause = buildAttributesWhereClause(attNames, attOperators, attValues);

        String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

        SpatialQueryDef sqd = new SpatialQueryDef(query, m_outMetaData);

        query = getSubQuery(sqd, queryParams);
        // The rectangle mark is stripped after the x and y columns are injected, because the
        // attribute condition replaces the spatial one.
        query = removeSearchWithninRectangleQueryMark(query);

        // The attribute where clause is passed in the spatial-condition slot, so it is added to
        // the outer query the same way.
        sqd = buildFinalSpatialQuery(topSelect, query, attWhereClause);

        log.info("queryByAttributes sql: " + sqd.getQuery());
        return sqd;
    }

    // When geometry is requested and addXY is set, the x and y columns are inserted
    // right after the leading SELECT keyword of the query, and after DISTINCT or ALL if present.
    protected String getSubQuery(SpatialQueryDef queryDef, QueryParams queryParams)
    {
        // Example: "SELECT a FROM t" becomes "SELECT X,Y,a FROM t". A query not starting with
        // SELECT is returned unmodified. Any exception here is logged and the unmodified query is
        // returned, so callers never see it.
        String query = queryDef.getQuery();
        try
        {

            // Both the request for geometry and the addXY flag are needed; otherwise the query
            // passes through untouched.
            if (queryParams.getGeometry() && addXY)
            {
                String xColumn = queryDef.getSpatialQueryMetaData().getXColumn();
                String yColumn = queryDef.getSpatialQueryMetaData().getYColumn();
                // The pattern is case-insensitive, allows leading whitespace and is anchored at
                // the start by lookingAt. For example, "select all a from t" becomes "select all
                // X,Y,a from t".
                Matcher m = Pattern.compile("^\\s*SELECT\\s+(?:DISTINCT\\s+|ALL\\s+)?", Pattern.CASE_INSENSITIVE).matcher(query);
                if (m.lookingAt())
                    query = query.substring(0, m.end()) + xColumn + "," + yColumn + "," + query.substring(m.end());
            }
            return query;
        }
        catch (Exception e)
        {
            log.error(e);
            return queryDef.getQuery();
        }

    }

    public boolean isAddXY()
    {
        return addXY;
    }

    public void setAddXY(boolean addXY)
    {
        this.addXY = addXY;
    }

    protected SpatialQueryDef buildFinalSpatialQuery(String selectClause, String query, String spatialCondition) throws
            Exception
    {
        // The wrapped query sits inside parentheses, so any WHERE it carries stays inside the
        // subquery.
        String newQuery = new StringBuilder().append(selectClause).append(" FROM (").append(query).append(") ").append(SUB_QUERY_NAME).append(" ").toString();

        newQuery = addSpatialCondition(newQuery, spatialCondition);

        return new SpatialQueryDef(newQuery.toString(), m_outMetaData);
    }

    @Override
    protected String getSpatialConditionPrefix(String originalQuery)
    {
        return "WHERE";
    }

}
