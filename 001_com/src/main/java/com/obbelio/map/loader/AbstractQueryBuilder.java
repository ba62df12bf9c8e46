package com.obbelio.map.loader;

import com.obbelio.util.Tools;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.dp.jdbc.SpatialQueryMetaData;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>An abstract query builder class, contains metadata, column names , query
 * </p>
 */

public abstract class AbstractQueryBuilder
implements QueryBuilderExt, Serializable {
	
  /**
   * AbstractQueryBuilder.java: builds SELECT and WHERE text for spatial queries. Instances are
   * serializable, but the output metadata is transient and is rebuilt by each findRequiredColumns
   * call.
   */
  private static final Log log = LogFactory.getLog(AbstractQueryBuilder.class);

	/**
	 * The output metadata
	 */
	protected transient SpatialQueryMetaData m_outMetaData = null;

	/**
	 * Wraps plain column names in buildSelectClause. Aliased expressions are left unwrapped.
	 */
	protected String m_quoteChar;

	/**
	 * Holds the query template, which may carry one of the $..._SEARCH_WITHIN_RECTANGLE markers
	 * that addSpatialCondition fills in.
	 */
	protected String query = null;
	/**
	 * The template for the replaceSpatialCondition methods, with $xmin/$ymin/$xmax/$ymax or
	 * $x/$y/$radius placeholders. It must be set before any of them is called.
	 */
	protected String searchWithinRectangleWhereClause = null;


	/**
	 * get the quote char for enclosing column names
	 * @return  quote char
	 */
	public String getQuoteChar()
	{
		return m_quoteChar;
	}

	public void setQuoteChar(String m_quoteChar)
	{
		this.m_quoteChar = m_quoteChar;
	}



	/**
	 * When true (the default), WHERE column names are lowercased. When false, they keep their case
	 * and are double quoted.
	 */
	private boolean lowercaseQuery = true;
	
	public boolean isLowercaseQuery() {
		return lowercaseQuery;
	}

	public void setLowerCase(boolean isLowerCase) {
		this.lowercaseQuery = isLowerCase;
	}

	/**
	 * Builds a map describing the additional columns that are required assuming
	 * certain data items are requested from the server.  For example, for
	 * spatial objects to be constructed, the underlying geometry or x/y columns
	 * must be retrieved.
	 *
	 * @param queryDef   the query def used to perform the query, include table metadata
	 * @param queryParams the query parameters
	 * @param columnNames An array of column names as a List object
	 * @return A Mapping from selected column names to aliases,
	 * The key is the column name, and the mapping value is the alias of this
	 * column. The alias keyword is not included in the mapping value.
	 **/
	protected Map findRequiredColumns(SpatialQueryDef queryDef, List columnNames, QueryParams queryParams)
	{
		String[] cNames = new String[columnNames.size()];
		for (int i = 0; i < cNames.length; i++)
			cNames[i] = (String) columnNames.get(i);
		return findRequiredColumns(queryDef, cNames, queryParams);
	}

	/**
	 * Builds a map describing the additional columns that are required assuming
	 * certain data items are requested from the server.  For example, for
	 * spatial objects to be constructed, the underlying geometry or x/y columns
	 * must be retrieved.
	 *
	 * @param queryDef   the query def used to perform the query, include table metadata
	 * @param queryParams the query parameters
	 * @param columnNames the requested column names
	 * @return A Mapping from selected column names to aliases,
	 * The key is the column name, and the mapping value is the alias of this
	 * column. The alias keyword is not included in the mapping value.
	 **/
	protected Map findRequiredColumns(SpatialQueryDef queryDef, String[] columnNames,
		QueryParams queryParams)
	{
		String geometryColumn = null;
		String xColumn = null;
		String yColumn = null;
		String rasterColumn = null;
		String renditionColumn = null;
		String labelRenditionColumn = null;
		String labelGeometryColumn = null;

		// LinkedHashMap keeps the selected columns in insertion order
		LinkedHashMap selectCols = new LinkedHashMap();

		// A null array adds nothing. Each value is the empty alias, and a duplicate name keeps its
		// first position because a LinkedHashMap re-put does not reorder.
		for (int k = 0; columnNames != null && k < columnNames.length; ++k)
			selectCols.put(columnNames[k], "");

		SpatialQueryMetaData metaData = queryDef.getSpatialQueryMetaData();

		// A column is added only when the params request it and the metadata defines it. Insertion
		// order here becomes the SELECT column order.
		if (queryParams.getRendition() && metaData.getRenditionColumn() != null)
		{
			renditionColumn = metaData.getRenditionColumn();
			selectCols.put(renditionColumn, "");

		}

		// The rendition type is reported only for a column that is really selected.
		RenditionType renditionType = (renditionColumn == null)
			? RenditionType.none
			: metaData.getRendType();

		if (queryParams.getLabelRendition() && metaData.getLabelRenditionColumn() != null)
		{
			labelRenditionColumn = metaData.getLabelRenditionColumn();
			selectCols.put(labelRenditionColumn, "");
		}

		RenditionType labelRenditionType = (labelRenditionColumn == null)
			? RenditionType.none
			: metaData.getLabelRendType();

		if (queryParams.getPrimaryKey())
		{
			String[] keyCols = metaData.getPrimaryKeyColumns();
			for (int k = 0; k < keyCols.length; ++k)
			{
				selectCols.put(keyCols[k], "");
			}
		}

		if (queryParams.getLabelPoint() && metaData.getLabelPointGeometryColumn() != null)
		{
			labelGeometryColumn = metaData.getLabelPointGeometryColumn();
			selectCols.put(labelGeometryColumn, "");
		}

		if (queryParams.getRaster() && metaData.getRasterColumn() != null){
			rasterColumn = metaData.getRasterColumn();
			selectCols.put(rasterColumn, "");
		}

		// Only spatial types 2 and 3 add columns. Any other type leaves xColumn and geometryColumn
		// null.
		if (queryParams.getGeometry())
		{
			int spatialType = metaData.getSpatialDataType();

			switch (spatialType)
			{
				// x/y columns
				case 2 :
				{
					xColumn = metaData.getXColumn();
					yColumn = metaData.getYColumn();

					selectCols.put(xColumn, "");
					selectCols.put(yColumn, "");
					break;
				}

				// geometry column
				case 3 :
				{
					geometryColumn = metaData.getGeometryColumn();
					selectCols.put(geometryColumn, "");
					break;
				}

			}
		}

		// Side effect: overwrites m_outMetaData. Its constructor variant follows which spatial
		// columns were actually selected.
		if (xColumn != null)
		{
			m_outMetaData = new SpatialQueryMetaData(
				xColumn,
				yColumn,
				metaData.getPrimaryKeyColumns(),
				rasterColumn,
				renditionColumn,
				renditionType,
				labelRenditionColumn,
				labelRenditionType,
				metaData.getCoordSys());
		}
		else if (geometryColumn != null)
		{

			m_outMetaData = new SpatialQueryMetaData(
				geometryColumn,
				metaData.getPrimaryKeyColumns(),
				rasterColumn,
				renditionColumn,
				renditionType,
				labelRenditionColumn,
				labelRenditionType,
				metaData.getCoordSys(),
				metaData.getDimension(),
				labelGeometryColumn);

		}
		else
		{
			// Reached when geometry was not requested or the spatial type added nothing, so both
			// spatial columns are null here.
			m_outMetaData = new SpatialQueryMetaData(
				1,
				xColumn,
				yColumn,
				geometryColumn,
				metaData.getPrimaryKeyColumns(),
				rasterColumn,
				renditionColumn,
				renditionType,
				labelRenditionColumn,
				labelRenditionType,
				metaData.getCoordSys(),
				metaData.getDimension(),
				labelGeometryColumn);
		}

		return selectCols;
	}

	protected String buildSelectClause(Map selectCols)
	{
		log.debug("buildSelectClause quoteChar = " + m_quoteChar);

		StringBuffer selectClause = new StringBuffer();

		// An empty alias marks a bare column name, which is quoted. A non-empty alias means the
		// key is already an "expr AS name" string from mapAlias. For example, with a quote char of
		// " the map {a:"", b:""} gives SELECT "a", "b". An empty map gives "SELECT * ".
		String[] ss = (String[]) selectCols.keySet().toArray(new String[0]);

		if (ss.length > 0)
		{
			for (int i = 0; i < ss.length; i++)
			{
				String col = "";
				String aliasWord = (String) selectCols.get(ss[i]);
				if (aliasWord == null || aliasWord.length() == 0)
					col = m_quoteChar + ss[i] + m_quoteChar;
				else
					col = ss[i];
				if (i == 0)
					selectClause.append("SELECT " + col);
				else
					selectClause.append(", " + col);
			}
		}
		else
			selectClause.append("SELECT * ");
		return selectClause.toString();
	}

	/**
	 * Maps the selected columns to the expressions given in the table properties,
	 * aliased with "AS".
	 * 
	 * @param selectCols
	 * @param properties
	 * @return the mapped select columns
	 */
	protected Map mapAlias(Map selectCols, Properties properties)
	{
		return mapAlias(selectCols, properties, "AS");
	}
	
	protected Map mapAlias(Map selectCols, Properties properties, String aliasWord)
	{
		// With no properties the same map instance is returned, not a copy.
		if (properties.size() == 0)
			return selectCols;

		LinkedHashMap tree = new LinkedHashMap();
		String[] ss = (String[]) selectCols.keySet().toArray(new String[0]);
		for (int i = 0; i < ss.length; i++)
		{
			String name = ss[i];
			String prop = getPropertyIgnoreCase(properties, name);
			if (prop != null)
				tree.put(prop + (aliasWord != null ? " " + aliasWord + " " : " ") + name, aliasWord);
			else
				tree.put(name, "");
		}
		return tree;
	}

	/**
	 * get properties ignore the different case of table/column-name
	 */
	protected String getPropertyIgnoreCase(Properties properties, String columnName)
	{
		Enumeration e = properties.keys();
		while (e.hasMoreElements())
		{
			String name = (String) e.nextElement();
			// A property key also matches when its double quotes are stripped. If several keys
			// match, the first in Properties enumeration order wins, and that order is not
			// defined.
			if (columnName.equalsIgnoreCase(name) || columnName.equalsIgnoreCase(name.replaceAll("\"", "")))
				return properties.getProperty(name);
		}
		return null;
	}

	/**
	 * Builds the WHERE clause of the query, associating the attribute name list
	 * with the attribute value list via the attribute operator list, <p>
	 * [Example]<br> the attribute list is ('x','y') the operator list is (eq,eq),
	 * ,the attribute value list is ((1,3),(2,4)) will produce:<br>
	 * ((x eq 1 AND y eq 3) OR (x eq 2 AND y eq 4))
	 * @param attributeNames
	 * @param attOperators
	 * @param attValues
	 * @return whereClause expression
	 * @throws Exception
	 */
	protected String buildAttributesWhereClause(List attributeNames, List attOperators, List attValues)
		throws Exception
	{
		StringBuffer whereClause = new StringBuffer();
		whereClause.append("(");
		
		// Position i of every tuple pairs with attributeNames[i] and attOperators[i]. An empty
		// value list yields "()".
		for (int k = 0; k < attValues.size(); k++)
		{
			AttTuple attTuple = (AttTuple) attValues.get(k);
			if (k > 0)
				whereClause.append(" OR ");
			whereClause.append("(");
			for (int i = 0; i < attributeNames.size(); i++)
			{
				Attribute attValue = attTuple.get(i);
				String colName = ((String) attributeNames.get(i)).toLowerCase();
				
				if (!isLowercaseQuery())
				{
					colName = "\"" + (String) attributeNames.get(i) + "\"";
				}
				
				AttOperator attOperator = (AttOperator) attOperators.get(i);
				if (i > 0)
					whereClause.append(" AND ");
				whereClause.append(colName + " " + attOperator.getOperator() + " " + buildValueExpression(attValue));
			}
			whereClause.append(")");
		}
		whereClause.append(")");
		return whereClause.toString();
	}

	private String buildValueExpression(Attribute attValue)
		throws Exception
	{
		// types 7 and 8 are string types and get quoted
		if (attValue.getType() == 7
			|| attValue.getType() == 8)
		{
			String value = attValue.getString();
			// Embedded single quotes are doubled, so O'Neil becomes 'O''Neil'. Other types are
			// inserted unquoted as their string form.
			return "'" + (value == null ? null : value.replace("'", "''")) + "'";
		}
		else
			return attValue.getString();
	}

	@Override
	public void setQuery(String query) 
	{
	    this.query = query;
	}
	
	public String getQuery()
	{
	  return query;
	}
	
	@Override
	public void setSearchWithinRectangleWhereClause(String whereClause)
	{
	  searchWithinRectangleWhereClause = whereClause;
	}
	
	
	public static String removeSearchWithninRectangleQueryMark(String originalQuery) throws Exception
	{
		String newQuery = "";
		
		// Only the first marker kind found is handled. The combined WHERE-AND marker becomes a
		// bare WHERE so the conditions after it stay valid.
		if (originalQuery.indexOf("$AND_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			newQuery = Tools.replace(originalQuery, "$AND_SEARCH_WITHIN_RECTANGLE", "");
		}
		else if (originalQuery.indexOf("$WHERE_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			newQuery = Tools.replace(originalQuery, "$WHERE_SEARCH_WITHIN_RECTANGLE", "");
		}
		else if (originalQuery.indexOf("$WHERE_AND_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			newQuery = Tools.replace(originalQuery, "$WHERE_AND_SEARCH_WITHIN_RECTANGLE", " WHERE ");
		} else
			return originalQuery;
		
		return newQuery;
	}
	
	protected String getSpatialConditionPrefix(String originalQuery)
	{
		if (originalQuery == null)
			return "WHERE";
		// Any occurrence of "where", in any case and anywhere in the text, switches the prefix to
		// AND.
		if (originalQuery.toLowerCase().indexOf("where") != -1)
			return "AND";
		else
			return "WHERE";
	}
	
	protected DoubleRect buildRectBuffer(MapJ mapj, FeatureLayer layer, DoublePoint point, SpatialQueryDef queryDef) throws Exception
	{
		// Side effect: changes the caller's MapJ numeric coordinate system.
		mapj.setNumericCoordSys(queryDef.getSpatialQueryMetaData().getCoordSys());
		DoublePoint pixelPoint = mapj.transformNumericToScreen(point);
		// The box is 10 by 10 screen pixels around the point, converted back to numeric units, so
		// the hit tolerance stays fixed in pixels at any zoom.
		DoubleRect pixelRect = new DoubleRect(pixelPoint, 10.0, 10.0);
		return mapj.transformScreenToNumeric(pixelRect);
	}
	
	protected String addSpatialCondition(String query, String spatialCondition) throws Exception
	{
		String result = null;
		
		if (query.indexOf("$AND_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			result = Tools.replace(query, "$AND_SEARCH_WITHIN_RECTANGLE", " AND " + spatialCondition);
		}
		else if (query.indexOf("$WHERE_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			result = Tools.replace(query, "$WHERE_SEARCH_WITHIN_RECTANGLE", " WHERE " + spatialCondition);
		}
		else if (query.indexOf("$WHERE_AND_SEARCH_WITHIN_RECTANGLE") != -1)
		{
			result = Tools.replace(query, "$WHERE_AND_SEARCH_WITHIN_RECTANGLE", " WHERE " + spatialCondition + " AND ");
			
		} else
		{
			String prefix = getSpatialConditionPrefix(query);
			// For example, "SELECT a FROM t" plus "x>1" gives "SELECT a FROM t WHERE x>1".
			result = query + " " + prefix + " " + spatialCondition;
		}
		return result;
	}
	
	protected String replaceSpatialCondition(DoubleRect rect) throws Exception
	{
		String whereClause = searchWithinRectangleWhereClause;
		// Coordinates are written with Java's double formatting, for example -73.5, or 1.0E7 for
		// large magnitudes.
		whereClause = Tools.replace(whereClause, "$xmin", rect.xmin + "");
		whereClause = Tools.replace(whereClause, "$ymin", rect.ymin + "");
		whereClause = Tools.replace(whereClause, "$xmax", rect.xmax + "");
		whereClause = Tools.replace(whereClause, "$ymax", rect.ymax + "");
		return whereClause;
	}
	
	protected String replaceSpatialCondition(DoublePoint point) throws Exception
	{
		String whereClause = searchWithinRectangleWhereClause;
		whereClause = Tools.replace(whereClause, "$x", point.x + "");
		whereClause = Tools.replace(whereClause, "$y", point.y + "");
		return whereClause;
	}
	
	protected String replaceSpatialCondition(DoublePoint point, double radius) throws Exception
	{
		String whereClause = searchWithinRectangleWhereClause;
		whereClause = Tools.replace(whereClause, "$x", point.x + "");
		whereClause = Tools.replace(whereClause, "$y", point.y + "");
		whereClause = Tools.replace(whereClause, "$radius", radius + "");
		return whereClause;
	}
	
	protected List toList(String[] array) throws Exception
	{
		List list = new ArrayList();
		for (int i = 0; i < array.length; i++)
		{
			list.add(array[i]);
		}
		return list;
	}
	
	/**
	 * Appends to the given lists without clearing them. It fills the inputs of
	 * buildAttributesWhereClause with one eq operator per key column and one tuple per key. Two
	 * key columns and three keys give three OR groups of two ANDed tests.
	 */
	protected void extractPrimaryKeyToLists(TableInfo tInfo, PrimaryKey[] keys,
			List attNames, List attOperators, List attValues) throws Exception
	{
		int[] columnID = tInfo.getPrimaryKeyInfo();
		for (int j = 0; j < columnID.length; j++)
		{
			attNames.add(tInfo.getColumnName(columnID[j]));
			attOperators.add(AttOperator.eq);
		}
		
		for (int i = 0; i < keys.length; i++)
		{
			PrimaryKey pk = keys[i];
			AttTuple tuple = new AttTuple();
			for (int k = 0; k < pk.getAttributeCount(); k++)
				tuple.add(pk.getAttribute(k));
			attValues.add(tuple);
		}
	}

}
