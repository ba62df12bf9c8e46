/*
 * Generates SQL for spatial and attribute searches on tables whose point locations are stored in
 * numeric X and Y columns. A rectangle or point search becomes either a range test on the two
 * columns or a filled-in version of a configured where clause. That condition is merged into the
 * base query, and the result is parsed again and rebuilt as SELECT, FROM and WHERE with column
 * aliases mapped. Attribute and primary-key searches both end up in queryByAttributes, while
 * region and radius searches throw. A query set on the builder takes precedence over the one in
 * the incoming query definition.
 */
package com.obbelio.map.loader;

import com.obbelio.db.SQLParser2;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XYQueryBuilder extends AbstractQueryBuilder
{
    private static final Log log = LogFactory.getLog(XYQueryBuilder.class);


    /**
       * Default constructor for XYQueryBuilder class.
       */
    public XYQueryBuilder()
    {
        // An empty quote character means identifiers are written without quotes unless
        // setQuoteChar changes it.
        m_quoteChar = "";
    }


    /**
     * The bounds are strict, so a point lying exactly on an edge is excluded. For example, columns
     * LON and LAT with xmin 1, xmax 3, ymin 2 and ymax 4 give " (LON > 1.0 AND LON < 3.0 AND LAT >
     * 2.0 AND LAT < 4.0)".
     */
    protected String buildSpatialCondition(SpatialQueryDef queryDef, DoubleRect rect)
            throws Exception
    {
        StringBuffer whereClause = new StringBuffer();
        SpatialQueryMetaData metaData = queryDef.getSpatialQueryMetaData();
        String xColumn = metaData.getXColumn();
        String yColumn = metaData.getYColumn();

        whereClause.append(" (" + xColumn + " > " + rect.xmin + " AND " + xColumn + " < " + rect.xmax + " AND " + yColumn +
                " > " + rect.ymin + " AND " + yColumn + " < " + rect.ymax + ")");


        return whereClause.toString();
    }

    /**
   * Builds a query within a rectangle for JDBC XY.
   */
    public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                            QueryParams queryParams, DoubleRect rect) throws Exception
    {
        String query = queryDef.getQuery();
        if (this.query != null)
            query = this.query;

        String spatialCondition = "";
        // A configured where clause has the rectangle filled in. Otherwise the range test is built
        // from the X and Y columns in the query metadata.
        if (searchWithinRectangleWhereClause != null)
        {
            spatialCondition = replaceSpatialCondition(rect);
        } else
        {
            spatialCondition = buildSpatialCondition(queryDef, rect);
        }


        String s = addSpatialCondition(query, spatialCondition);

        // The merged query is parsed again so that its FROM tables and combined WHERE clause can
        // be reused. The alias map lets the required columns be written with the query's own
        // aliases.
        SQLParser2 sqlParser = new SQLParser2(s);
        sqlParser.parse();

        String select = buildSelectClause(mapAlias(findRequiredColumns(queryDef, columnNames, queryParams), sqlParser.buildAliasMapping()));
        String from = " FROM " + sqlParser.getFromTables();
        String where = " WHERE " + sqlParser.getWhereClause();

        String sql = select + from + where;
        // The new definition carries the builder's output metadata, m_outMetaData.
        SpatialQueryDef sqd = new SpatialQueryDef(sql, m_outMetaData);
        log.info("queryInRectangle sql: " + sql);
        return sqd;
    }


    /**
       * Builds a query at a point for JDBC XY.
       */
    public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                        QueryParams queryParams, DoublePoint point) throws Exception
    {

        String query = queryDef.getQuery();
        if (this.query != null)
            query = this.query;

        // A point search is turned into a rectangle around the point by buildRectBuffer and is
        // then handled like a rectangle search.
        DoubleRect rect = buildRectBuffer(mapj, layer, point, queryDef);
        String spatialCondition = "";

        if (searchWithinRectangleWhereClause != null)
        {
            spatialCondition = replaceSpatialCondition(rect);
        } else
        {
            spatialCondition = buildSpatialCondition(queryDef, rect);
        }


        String s = addSpatialCondition(query, spatialCondition);

        SQLParser2 sqlParser = new SQLParser2(s);
        sqlParser.parse();

        String select = buildSelectClause(mapAlias(findRequiredColumns(queryDef, columnNames, queryParams), sqlParser.buildAliasMapping()));
        String from = " FROM " + sqlParser.getFromTables();
        String where = " WHERE " + sqlParser.getWhereClause();

        String sql = select + from + where;
        SpatialQueryDef sqd = new SpatialQueryDef(sql, m_outMetaData);
        log.info("queryAtPoint sql: " + sql);
        return sqd;

    }

    /**
   * Builds a query without a spatial condition.
   */
    public SpatialQueryDef queryAll(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams)
            throws Exception
    {

        queryDef.getSpatialQueryMetaData();
        String query = queryDef.getQuery();
        // No spatial condition is inserted here, so the search-rectangle mark is removed from the
        // builder's query instead.
        if (this.query != null)
            query = removeSearchWithninRectangleQueryMark(this.query);

        SQLParser2 sqlParser = new SQLParser2(query);
        sqlParser.parse();

        String selectClause = buildSelectClause(mapAlias(findRequiredColumns(queryDef, columnNames, queryParams), sqlParser.buildAliasMapping()));
        String fromclause = "FROM " + sqlParser.getFromTables();
        // WHERE is added only when the parsed query has one. A trailing semicolon is copied only
        // when the query definition's own query ends with one, even if the builder's query was
        // used.
        if (sqlParser.getWhereClause() != null)
            fromclause += " Where " + sqlParser.getWhereClause();

        if (queryDef.getQuery().trim().endsWith(";"))
            fromclause += ";";

        String sql = selectClause + " " + fromclause;
        SpatialQueryDef result = new SpatialQueryDef(sql, m_outMetaData);
        log.info("queryAll sql: " + sql);
        return result;
    }


    public SpatialQueryDef queryByAttribute(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                            QueryParams queryParams, String searchColumn, Attribute attribute) throws Exception
    {

        // A single-attribute search becomes one equality condition, searchColumn = attribute,
        // which is passed on to queryByAttributes.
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

    public SpatialQueryDef queryInRegion(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                         QueryParams queryParams, VectorGeometry region) throws Exception
    {
        throw new UnsupportedOperationException("query not supported for this QueryBuilder");
    }

    public SpatialQueryDef queryInRadius(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                                         QueryParams queryParams, DoublePoint point, double radius) throws Exception
    {
        throw new UnsupportedOperationException("query not supported for this QueryBuilder");
    }


    public SpatialQueryDef queryByPrimaryKey(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams,
                                             String[] idColumns, PrimaryKey[] keys) throws Exception
    {
        List columnNamesList = toList(columnNames);

        List attNames = new ArrayList();
        List attOperators = new ArrayList();
        List attValues = new ArrayList();

        // The primary keys are expanded into parallel name, operator and value lists, using the
        // layer's table info.
        extractPrimaryKeyToLists(layer.getTableInfo(), keys, attNames, attOperators, attValues);

        return queryByAttributes(mapj, layer, queryDef, columnNamesList, queryParams, attNames, attOperators, attValues);


    }


    public SpatialQueryDef queryByAttributes(MapJ mapj, Layer layer, SpatialQueryDef queryDef, List columnNames,
                                             QueryParams queryParams, List attNames, List attOperators, List attValues)
            throws Exception
    {
        String query = queryDef.getQuery();
        if (this.query != null)
            query = this.query;
        String attWhereClause = buildAttributesWhereClause(attNames, attOperators, attValues);

        // Attribute conditions are merged through the same addSpatialCondition step as spatial
        // conditions, so they end up in the parsed WHERE clause.
        String s = addSpatialCondition(query, attWhereClause);

        SQLParser2 sqlParser = new SQLParser2(s);
        sqlParser.parse();

        String select = buildSelectClause(mapAlias(findRequiredColumns(queryDef, columnNames, queryParams), sqlParser.buildAliasMapping()));
        String from = " FROM " + sqlParser.getFromTables();
        String where = " WHERE " + sqlParser.getWhereClause();

        String sql = select + from + where;
        SpatialQueryDef newQueryDef = new SpatialQueryDef(sql, m_outMetaData);
        log.info("queryByAttributes sql: " + sql);
        return newQueryDef;
    }

    protected SpatialQueryDef buildFinalSpatialQuery(String selectClause, String fromClause, String query, String spatialCondition)
            throws Exception
    {
        // The select and from clauses are joined exactly as given, with no separator added, before
        // the spatial condition is inserted.
        String newQuery = selectClause + fromClause;
        newQuery = addSpatialCondition(newQuery, spatialCondition);
        return new SpatialQueryDef(newQuery.toString(), m_outMetaData);

    }


}
