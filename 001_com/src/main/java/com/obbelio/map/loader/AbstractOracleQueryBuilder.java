/*
 * Builds Oracle SQL that wraps a layer's base query in an outer SELECT, for full-table,
 * single-attribute, multi-attribute and primary-key lookups. The constructors fix the quoting and
 * SRID settings, and getProperties reports them back as Properties. queryAll and queryByPrimaryKey
 * store the query definition's SQL in the inherited query field the first time they run.
 * queryByAttributes prefers that stored text, strips the rectangle marker, adds the attribute
 * WHERE clause through buildFinalSpatialQuery and returns a new SpatialQueryDef with the builder's
 * output metadata. Region and radius searches throw UnsupportedOperationException.
 */
package com.obbelio.map.loader;

import com.obbelio.util.Tools;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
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
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractOracleQueryBuilder extends AbstractQueryBuilder implements Serializable 
{
	private static Log log = LogFactory.getLog(AbstractOracleQueryBuilder.class);

	// Property statics
	protected static final String USE_QUOTES = "UseQuotes";
	protected static final String QUOTE_CHAR = "QuoteChar";
	protected static final String USE_SRID = "UseSRID";
	protected static final String EMPTY_STRING = "";

	protected boolean 	m_bUseSRID = true;			// SRID is used by default
	protected boolean   m_bVerbose = false;

	/**
	 * Defaults to no quote character and SRID on.
	 */
	public AbstractOracleQueryBuilder() 
	{
		super();

		// by default no quote characters are used
		init(false, null, true);
	}

	public AbstractOracleQueryBuilder(Properties props) throws IllegalArgumentException {
		super();

		try {
			// A missing UseSRID leaves SRID on, as the no-argument constructor does.
			boolean bUseSRID = Boolean.valueOf(props.getProperty(USE_SRID, "true"));
			// Boolean.valueOf yields true only for "true" in any letter case, so values such as
			// "yes" or "1" turn quoting off.
			boolean bUseQuotes = Boolean.valueOf(props.getProperty(USE_QUOTES, "false"));
			// If UseQuotes is true but QuoteChar is absent, the EMPTY_STRING constant itself
			// becomes the quote character.
			String  quoteChar = props.getProperty(QUOTE_CHAR, EMPTY_STRING);
			init(bUseQuotes, quoteChar, bUseSRID);
		} 
		catch (Exception e) {
			// Any failure while reading, including the NullPointerException from a null props, is
			// rethrown as IllegalArgumentException with the original message, so callers see one
			// exception type.
			throw new IllegalArgumentException("Invalid Properties: "+e.getMessage());
		}
	}

	public Properties getProperties() 
	{
		Properties props = new Properties();

		// Compares references. init stores the EMPTY_STRING constant when quoting is off, and a
		// missing QuoteChar supplies that same constant, so both cases leave out the quote
		// entries.
		if (m_quoteChar != EMPTY_STRING) {
			props.setProperty(USE_QUOTES, String.valueOf(true));
			props.setProperty(QUOTE_CHAR, m_quoteChar);	
		}

		//finally set SRID
		props.setProperty(USE_SRID, String.valueOf(m_bUseSRID));

		return props;
	}

	public void setVerbose(boolean bVerbose)
	{
		m_bVerbose = bVerbose;
	}


	private void init(boolean bUseQuotes, String quoteChar, boolean bUseSRID)
	{
		// quoteChar is ignored when quoting is off, so the null passed by the no-argument
		// constructor is never stored.
		if (bUseQuotes)
			m_quoteChar = quoteChar;
		else
			m_quoteChar = EMPTY_STRING;

		m_bUseSRID = bUseSRID;
	}

	// ********************************************************************************************
	// implementation of abstract methods from AbstractQueryBuilder
	// ********************************************************************************************

	public SpatialQueryDef queryInRegion(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams, VectorGeometry region)
	throws Exception
	{
		// not supported
		throw new UnsupportedOperationException("query not supported for this QueryBuilder");
	}

	public SpatialQueryDef queryInRadius(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams, DoublePoint point, double radius)
	throws Exception
	{
		// not supported
		throw new UnsupportedOperationException("query not supported for this QueryBuilder");
	}

	public SpatialQueryDef queryAll(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams)
	throws Exception
	{

		
		// Only the first call stores its definition's SQL. Later calls with a different queryDef
		// still wrap the stored text.
		if(this.query==null){
			this.query = queryDef.getQuery();
		}
		
		String selectClause = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

		StringBuffer newQuery = new StringBuffer();
		String queryAllQuery = removeSearchWithninRectangleQueryMark(query);
		// For a select clause S and a stored query Q, this yields "S FROM (Q)" with no WHERE
		// clause.
		newQuery.append(selectClause + " FROM (" + queryAllQuery + ")");

		SpatialQueryDef result = new SpatialQueryDef(newQuery.toString(), m_outMetaData);
		log.info("queryAll sql: "+newQuery.toString());
		return result;
	}

	public SpatialQueryDef queryByAttribute(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames, QueryParams queryParams, 
			String searchColumn, Attribute attribute)
	throws Exception
	{
		// Arrays.asList throws NullPointerException on a null array, so columnNames must be
		// non-null here.
		List columnNamesList = Arrays.asList(columnNames); 
		List attNames = new ArrayList();
		List attOperators = new ArrayList();
		List attValues = new ArrayList();

		// The three lists are read index by index: each name pairs with the operator and value at
		// the same position. Here each list holds one entry that tests for equality.
		attNames.add(searchColumn);
		attOperators.add(AttOperator.eq);
		AttTuple tuple = new AttTuple(attribute);
		attValues.add(tuple);

		return queryByAttributes(mapj, layer, queryDef, columnNamesList, queryParams, attNames, attOperators, attValues);
	}

	public SpatialQueryDef queryByPrimaryKey(MapJ mapj, Layer layer, SpatialQueryDef queryDef, 
			String[] columnNames, QueryParams queryParams, String[] idColumns, PrimaryKey[] keys)
	throws Exception
	{
		
		if(this.query==null){
			this.query = queryDef.getQuery();
		}
		List columnNamesList = toList(columnNames);
		List attNames = new ArrayList();
		List attOperators = new ArrayList();
		List attValues = new ArrayList();

		// Fills the three parallel lists from the layer's table info and the given keys before
		// delegating.
		extractPrimaryKeyToLists(layer.getTableInfo(), keys, attNames, attOperators, attValues);
		return queryByAttributes(mapj, layer, queryDef, columnNamesList, queryParams, attNames, attOperators, attValues);
	}

	public SpatialQueryDef queryByAttributes(MapJ mapj, Layer layer, SpatialQueryDef queryDef, List columnNames, QueryParams queryParams, List attNames, List attOperators, List attValues) 
	throws Exception
	{
		//use the configured query when set, otherwise the layer's original query
		String query = queryDef.getQuery();
		// The local query shadows the field, so the stored text takes precedence over queryDef's
		// SQL without changing the field.
		if(this.query!=null){
			query = this.query; 
		}

		StringBuffer newQuery = new StringBuffer();

		// **************************************************************************************************************
		// Update query columns
		// **************************************************************************************************************
		String selectClause = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));

		// **************************************************************************************************************
		// Update where clause
		// **************************************************************************************************************
		String attWhereClause = buildAttributesWhereClause(attNames, attOperators, attValues);


		// The marker is removed before wrapping, so it does not end up inside the subquery.
		query = removeSearchWithninRectangleQueryMark(query);
		
		// The attribute WHERE clause fills the condition parameter, so attribute queries reuse the
		// spatial wrapping path.
		SpatialQueryDef newQueryDef = buildFinalSpatialQuery(selectClause, query, attWhereClause);
		log.info("queryByAttributes sql: "+newQueryDef.getQuery());
		return newQueryDef;
	}


	// ********************************************************************************************
	// internal helper methods
	// ********************************************************************************************	


	protected String replaceSpatialCondition (DoubleRect rect, String srid)  throws Exception {	
		// Placeholders in the inherited template are replaced one after another, and each
		// replacement works on the previous result.
		String whereClause = searchWithinRectangleWhereClause;
		// Coordinates are rendered by double-to-string concatenation, so 12.5 becomes "12.5" and 3
		// becomes "3.0".
		whereClause = Tools.replace(whereClause, "$xmin",rect.xmin  + "");
		whereClause = Tools.replace(whereClause, "$ymin",rect.ymin  + "");
		whereClause = Tools.replace(whereClause, "$xmax",rect.xmax  + "");
		whereClause = Tools.replace(whereClause, "$ymax",rect.ymax  + "");
		whereClause = Tools.replace(whereClause, "$srid",srid);
		return whereClause;
	}

	protected String replaceSpatialCondition (DoublePoint point, String srid)  throws Exception {	
		String whereClause = searchWithinRectangleWhereClause;
		// The point form fills $x and $y in the same template that the rectangle form uses.
		whereClause = Tools.replace(whereClause, "$x",point.x  + "");
		whereClause = Tools.replace(whereClause, "$y",point.y  + "");
		whereClause = Tools.replace(whereClause, "$srid",srid);
		return whereClause;
	}

	/**
	 * Wraps the query in a select with the given clause and adds the condition.
	 */
	protected SpatialQueryDef buildFinalSpatialQuery(	String selectClause, String query,	String spatialCondition) throws Exception{
		StringBuffer newQuery = new StringBuffer();
		newQuery.append(selectClause + " FROM ("+query+")");
		// The condition is attached by the inherited addSpatialCondition. The outer query has no
		// WHERE of its own, so the prefix below must begin the clause.
		newQuery = new StringBuffer(addSpatialCondition(newQuery.toString(),spatialCondition));
		return new SpatialQueryDef(newQuery.toString(), m_outMetaData);

	}

	/**
	 * Always returns WHERE, the keyword that leads the condition added to the outer wrapping
	 * query.
	 */
	@Override
	protected String getSpatialConditionPrefix(String query){
		return "WHERE";
	}

}
