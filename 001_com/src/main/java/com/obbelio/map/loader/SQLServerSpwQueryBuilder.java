/*
 * Builds the SQL that MapJ runs against a SQL Server SpatialWare table for each kind of layer
 * query. Each query method except queryInRegion starts from the inherited query field, or from the
 * incoming SpatialQueryDef's query when that field is null, parses it with SQLParser2, and
 * rebuilds the select list from the columns the request needs, with table aliases mapped.
 * Rectangle, point and radius searches add an ST_Overlaps condition and pass the whole statement
 * as one quoted argument to sp_spatial_query. Attribute and key searches wrap the base query as a
 * subquery and filter it. Each result carries the shared m_outMetaData.
 */
package com.obbelio.map.loader;

import com.obbelio.db.SQLParser2;
import com.obbelio.util.Tools;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Query Builder for SQL Server Spatial Ware
 *
 */
public class SQLServerSpwQueryBuilder extends AbstractQueryBuilder 
	implements Serializable {

	private static final Log log = LogFactory.getLog(SQLServerSpwQueryBuilder.class);
	
	/**
	 * Property keys that getProperties writes when a quote character is set.
	 */
	static protected final String USE_QUOTES = "UseQuotes";
	static protected final String QUOTE_CHAR = "QuoteChar";

	/**
	 * Default quote character, so queryByAttribute writes the search column name unquoted unless
	 * m_quoteChar is changed.
	 */
	static protected final String EMPTY_STRING = "";
	/**
	 * The trailing "'" appended in the spatial methods closes the string literal opened here, so
	 * the inner statement travels to the procedure as one quoted text argument.
	 */
	static protected final String EXEC_SPATIAL_QUERY = "exec sp_spatial_query' ";
	public SQLServerSpwQueryBuilder() {
		super();
		m_quoteChar = EMPTY_STRING;
	}

	 
	/**
	 * Get all entities in a SQL table. Ignore any spatial qualifiers in the
	 * passed SpatialQueryDef. Any qualifying where clause passed in is taken
	 * into account.
	 */
	public SpatialQueryDef queryAll(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams)
		throws Exception {


		String query = sourceQueryDef.getQuery();
		// A stored query may hold the rectangle placeholder, which is stripped because this query
		// has no spatial filter.
		if (this.query != null)
			query = removeSearchWithninRectangleQueryMark(this.query);

		// parse the query
		SQLParser2 sqlParser = new SQLParser2(query);
		sqlParser.parse();

		// build the output columns list
		String selectClause = this.buildSelectClause(this.mapAlias(
			this.findRequiredColumns(
				sourceQueryDef,
				renditionColumns,
				queryParams),
			sqlParser.buildAliasMapping()));
		// assemble the query
		StringBuffer newQuery = new StringBuffer();
		String from = " FROM " + sqlParser.getFromTables();
		newQuery.append(selectClause + from);
		if (sqlParser.getWhereClause() != null) {
			newQuery.append(" WHERE (" + sqlParser.getWhereClause() + ")");
		}

		SpatialQueryDef queryDef =
			new SpatialQueryDef(newQuery.toString(), m_outMetaData);
		
		log.info("queryAll sql: " + newQuery.toString());
		
		return queryDef;
	}

	/**
	 * Query based on Rectangle
	 */
	public SpatialQueryDef queryInRectangle(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		DoubleRect targetRect)
		throws Exception {
		// Works on a new QueryParams built from the caller's, with geometry and rendition turned
		// on so the rectangle search returns shapes and styles.
		queryParams = new QueryParams(queryParams);
		queryParams.setGeometry(true);
		queryParams.setRendition(true);
		String query = sourceQueryDef.getQuery();
		if (this.query != null) {
			query = this.query;
		}
		String spatialCondition = "";
		String spatialColumn =
			sourceQueryDef
				.getSpatialQueryMetaData()
				.getGeometryColumn();
		// When a where-clause template is set, the rectangle is substituted into it; otherwise a
		// condition is generated, e.g. column geom and rect (1,2,3,4) gives " ST_Overlaps(geom,
		// ST_Spatial('HG_Box(1.0,2.0,3.0,4.0)'))".
		if (searchWithinRectangleWhereClause != null)
			spatialCondition = replaceSpatialCondition(targetRect);
		else
			spatialCondition =
				buildSpatialCondition(spatialColumn, targetRect);
		// add the mod to the original query
		String conditionQuery =
			addSpatialCondition(query, spatialCondition);

		// parse the query
		SQLParser2 sqlParser = new SQLParser2(conditionQuery);
		// Parsing happens after the spatial condition is added, so getWhereClause below already
		// contains it.
		sqlParser.parse();
		String select =
			this.buildSelectClause(
				this.mapAlias(
					this.findRequiredColumns(
						sourceQueryDef,
						renditionColumns,
						queryParams),
					sqlParser.buildAliasMapping()));
		// Quotes are doubled because this text is embedded inside the procedure's string literal,
		// e.g. 'HG_Box(...)' becomes ''HG_Box(...)''.
		select =Tools.replace(select,"'","''");
		String from = " FROM " + sqlParser.getFromTables();
		String where = " WHERE " + sqlParser.getWhereClause();
		where =Tools.replace(where,"'","''");
		
		// The result has the form exec sp_spatial_query' SELECT ... FROM ... WHERE ...' with every
		// inner quote doubled.
		SpatialQueryDef sqd =
			new SpatialQueryDef(EXEC_SPATIAL_QUERY + select + from + where + "'",m_outMetaData);
		
		log.info("queryInRectangle sql: " + sqd.getQuery());
		
		return sqd;
	}

	/**
	 * Query based on points
	 */
	public SpatialQueryDef queryAtPoint(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		DoublePoint targetPoint)
		throws Exception {
		
		String query = sourceQueryDef.getQuery();
		if (this.query != null) {
			query = this.query;
		}
		// search within a small rectangle around the point
		DoubleRect rect =
			this.buildRectBuffer(
				mapj,
				layer,
				targetPoint,
				sourceQueryDef);

		String spatialCondition = "";
		String spatialColumn =
			sourceQueryDef
				.getSpatialQueryMetaData()
				.getGeometryColumn();
		// The point is searched as the buffered rectangle, so features overlapping the small box
		// around it match.
		if (searchWithinRectangleWhereClause != null)
			spatialCondition = replaceSpatialCondition(rect);
		else
			spatialCondition =
				buildSpatialCondition(spatialColumn, rect);
		// add the mod to the original query
		String conditionQuery =
			addSpatialCondition(query, spatialCondition);

		// parse the query
		SQLParser2 sqlParser = new SQLParser2(conditionQuery);
		sqlParser.parse();
		String select =
			this.buildSelectClause(
				this.mapAlias(
					this.findRequiredColumns(
						sourceQueryDef,
						renditionColumns,
						queryParams),
					sqlParser.buildAliasMapping()));
		
		select =Tools.replace(select,"'","''");
		String from = " FROM " + sqlParser.getFromTables();
		String where = " WHERE " + sqlParser.getWhereClause();
		where =Tools.replace(where,"'","''");

		SpatialQueryDef sqd =
			new SpatialQueryDef(EXEC_SPATIAL_QUERY + 
					select 
					+ from 
					+ where 
					+ "'",m_outMetaData);
		log.info("queryAtPoint sql: " + sqd.getQuery());
		return  sqd;
	}

	public SpatialQueryDef queryInRadius(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		DoublePoint targetPoint,
		double radius)
		throws Exception {
		
		String query = sourceQueryDef.getQuery();
		if (this.query != null) {
			query = this.query;
		}
		String spatialCondition = "";
		String spatialColumn =
			sourceQueryDef
				.getSpatialQueryMetaData()
				.getGeometryColumn();
		// The circle condition, e.g. point (5,6) with radius 2, is " ST_Overlaps(geom,
		// ST_Spatial('HG_Circle(ST_Point(5.0,6.0),2.0)'))".
		if (searchWithinRectangleWhereClause != null)
			spatialCondition =
				replaceSpatialCondition(targetPoint, radius);
		else
			spatialCondition =
				buildSpatialCondition(spatialColumn, targetPoint, radius);
		// add the mod to the original query
		String conditionQuery =
			addSpatialCondition(query, spatialCondition);

		// parse the query
		SQLParser2 sqlParser = new SQLParser2(conditionQuery);
		sqlParser.parse();
		String select =
			this.buildSelectClause(
				this.mapAlias(
					this.findRequiredColumns(
						sourceQueryDef,
						renditionColumns,
						queryParams),
					sqlParser.buildAliasMapping()));
		select =Tools.replace(select,"'","''");
		String from = " FROM " + sqlParser.getFromTables();
		String where = " WHERE " + sqlParser.getWhereClause();
		where =Tools.replace(where,"'","''");

		SpatialQueryDef sqd =
			new SpatialQueryDef(EXEC_SPATIAL_QUERY +
					select 
					+ from 
					+ where 
					+ "'",m_outMetaData);
		log.info("queryInRadius sql: " + sqd.getQuery());
		return  sqd;
	}

	public SpatialQueryDef queryInRegion(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		VectorGeometry region)
		throws Exception {

		// Region searches are rejected for every call.
		throw new UnsupportedOperationException(
			"query not supported for this QueryBuilder");
	}

	public SpatialQueryDef queryByAttribute(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		String searchColumn,
		Attribute searchAttribute)
		throws Exception {
		String query = sourceQueryDef.getQuery();
		if (this.query != null) {
			// The rectangle placeholder is stripped because the base query becomes a subquery with
			// only an attribute filter.
			query = removeSearchWithninRectangleQueryMark(this.query);
		}
		// parse the query
		SQLParser2 sqlParser = new SQLParser2(query);
		sqlParser.parse();
		String selectClause =
			this.buildSelectClause(
				this.mapAlias(
					this.findRequiredColumns(
						sourceQueryDef,
						renditionColumns,
						queryParams),
					sqlParser.buildAliasMapping()));
		StringBuffer whereClause = new StringBuffer();
		whereClause.append(
			" WHERE "
				+ m_quoteChar
				+ searchColumn
				+ m_quoteChar
				+ " = ");
		// attribute types 7 and 8 are written as quoted literals
		if (searchAttribute.getType() != 7
			&& searchAttribute.getType() != 8) {
			// Other types are appended as their raw string, so numbers appear unquoted, e.g. WHERE
			// id = 42.
			whereClause.append(searchAttribute.getString());
		} else {
			// Embedded quotes are doubled, so O'Neil becomes 'O''Neil'; a null string becomes the
			// text null inside quotes through String.valueOf.
			whereClause.append("'" + String.valueOf(searchAttribute.getString()).replace("'", "''") + "'");
		}
		StringBuffer fromClause = new StringBuffer();
		String from = " FROM " + sqlParser.getFromTables();
		// The base query is wrapped as a subquery, so the equality filter applies to its result
		// columns.
		SpatialQueryDef newQueryDef =
			buildFinalSpatialQuery(
				selectClause,
				query,
				whereClause.toString());
		log.info("queryByAttribute sql: " + newQueryDef.toString());
		return newQueryDef;
	}

	public SpatialQueryDef queryByPrimaryKey(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		String[] renditionColumns,
		QueryParams queryParams,
		String[] keyColumns,
		PrimaryKey[] primaryKeys)
		throws Exception {
		
		// Primary keys are split into three parallel lists, where entry i of each holds a column,
		// an operator and a value, and then handled as a multi-attribute search.
		List renditionColumnsList = toList(renditionColumns);
		List keyColumnsList = new ArrayList();
		List operatorsList = new ArrayList();
		List valuesList = new ArrayList();
		// build the parts usefull for the query
		extractPrimaryKeyToLists(
			layer.getTableInfo(),
			primaryKeys,
			keyColumnsList,
			operatorsList,
			valuesList);
		return queryByAttributes(
			mapj,
			layer,
			sourceQueryDef,
			renditionColumnsList,
			queryParams,
			keyColumnsList,
			operatorsList,
			valuesList);
	}

	public SpatialQueryDef queryByAttributes(
		MapJ mapj,
		Layer layer,
		SpatialQueryDef sourceQueryDef,
		List renditionColumns,
		QueryParams queryParams,
		List keyColumns,
		List operators,
		List values)
		throws Exception {

		String query = sourceQueryDef.getQuery();
		if (this.query != null) {
			query = this.query;
		}

		// parse the query
		SQLParser2 sqlParser = new SQLParser2(query);
		sqlParser.parse();
		StringBuffer whereClause = new StringBuffer();
		// build the output columns list
		String selectClause =
			this.buildSelectClause(
				this.mapAlias(
					this.findRequiredColumns(
						sourceQueryDef,
						renditionColumns,
						queryParams),
					sqlParser.buildAliasMapping()));

		// The filter comes from the parallel column, operator and value lists, so all three must
		// align by index.
		String attWhereClause =
			buildAttributesWhereClause(keyColumns, operators, values);
		SpatialQueryDef newQueryDef =
			buildFinalSpatialQuery(
				selectClause,
				query,
				attWhereClause);
		log.info("queryByAttributes sql: " + newQueryDef.getQuery());
		return newQueryDef;
	}
	/** properties of the query builder */

	public Properties getProperties() {
		Properties props = new Properties();
		// Quote settings are reported only when m_quoteChar refers to something other than the
		// EMPTY_STRING constant; otherwise the returned Properties is empty.
		if (m_quoteChar != EMPTY_STRING) {
			props.setProperty(
				USE_QUOTES,
				String.valueOf(true));
			props.setProperty(QUOTE_CHAR, m_quoteChar);
		}
		return props;
	}

	// ---- helper methods
	protected String buildSpatialCondition(
		String spatialColumnName,
		DoubleRect targetRect)
		throws Exception {
		StringBuffer whereClause = new StringBuffer();

		// The box corners are written in xmin, ymin, xmax, ymax order inside a quoted HG_Box
		// literal.
		whereClause
			.append(" ST_Overlaps(" + spatialColumnName + ", ST_Spatial(");

		whereClause.append("'HG_Box(");
		whereClause.append(
			targetRect.xmin
				+ ","
				+ targetRect.ymin
				+ ","
				+ targetRect.xmax
				+ ","
				+ targetRect.ymax);

		whereClause.append(")'))");

		return whereClause.toString();
	}

	protected String buildSpatialCondition(
		String spatialColumnName,
		DoublePoint targetPoint)
		throws Exception {
		StringBuffer whereClause = new StringBuffer();
		whereClause
			.append(
				" ST_Overlaps("
					+ spatialColumnName
					+ ", ST_Spatial(");

		// Builds a single-point overlap test, e.g. point (3,4) gives 'ST_Point(3.0,4.0)'.
		whereClause.append("'ST_Point(");
		whereClause.append(targetPoint.x + "," + targetPoint.y);
		whereClause.append(")'))");

		return whereClause.toString();
	}

	protected String buildSpatialCondition(
		String spatialColumnName,
		DoublePoint targetPoint,
		double radius)
		throws Exception {
		StringBuffer whereClause = new StringBuffer();
		whereClause
			.append(
				" ST_Overlaps("
					+ spatialColumnName
					+ ", ST_Spatial(");

		whereClause.append("'HG_Circle(");
		whereClause.append(
			"ST_Point(" + targetPoint.x + "," + targetPoint.y + ")");
		whereClause.append("," + radius);
		whereClause.append(")'))");

		return whereClause.toString();
	}

	protected SpatialQueryDef buildFinalSpatialQuery(
		String selectClause,
		String query,
		String whereClause)
		throws Exception {
	
			// The base query becomes a derived table aliased q, e.g. "SELECT a FROM (SELECT * FROM
			// t) q", so the select and where clauses refer to its output columns.
			String newQuery =
				selectClause + " FROM (" + query + ") q";
			newQuery = addSpatialCondition(newQuery, whereClause);
			return new SpatialQueryDef(
				newQuery.toString(),
				m_outMetaData);
		
	}

}
