package com.obbelio.dp.postgis;

import com.obbelio.dp.postgis.util.TableInfoUtil;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Build query string based on different parameters.
 *
 */
class PostGISQueryBuilder {

	private static Log log = LogFactory.getLog(PostGISQueryBuilder.class);

	/**
	 * Creates a new builder.
	 */
	public PostGISQueryBuilder() {
		log.trace("new PostGISQueryBuilder()"); //$NON-NLS-1$
	}

	/**
	 * Builds a query string requesting a selection of attributes and/or a geometry
	 * without any where clause.
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get fetch items from that
	 */
	public String queryAll(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams)
			throws Exception {
		log.debug("queryAll= " + tableDescHelper.getQuery()); //$NON-NLS-1$
		return updateQuery(tableDescHelper, columnNames, queryParams);
	}

	/**
	 * Builds a query string requesting a selection of attributes and/or a MAPINFO geometry 
	 * where coordinates are in the CoordSys of the tableDescHelper.
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get fetch items and searchtype from that
	 * @param doubleRect
	 *            rectangle to use
	 */
	public String queryInRectangle(PostGISTableDescHelper tableDescHelper, 
			String[] columnNames, QueryParams queryParams, 
			DoubleRect doubleRect) throws Exception {
		
		 //add attribute & geometry where clause
        String newQuery = updateQuery(tableDescHelper, columnNames, queryParams);

        // we build the WHERE clause with the geometry
        StringBuffer geom = new StringBuffer();
        geom.append("POLYGON((");
        geom.append(doubleRect.xmin+" "+doubleRect.ymin + ", ");
        geom.append(doubleRect.xmax+" "+doubleRect.ymin + ", ");
        geom.append(doubleRect.xmax+" "+doubleRect.ymax + ", ");
        geom.append(doubleRect.xmin+" "+doubleRect.ymax + ", ");
        geom.append(doubleRect.xmin+" "+doubleRect.ymin);
        geom.append("))");
        newQuery = addSpatialWhereClause(tableDescHelper, newQuery, geom.toString(), queryParams);
        
        log.trace("queryInRectangle=" + newQuery); //$NON-NLS-1$
		return newQuery;
	}

	/**
	 * Not implemented; always throws an UnsupportedOperationException.
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get fetch items and searchtype from that
	 * @param point
	 *            point
	 */
	public String queryAtPoint(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
			DoublePoint point) throws Exception {

		throw new UnsupportedOperationException(
				"DBGMLQueryBuilder : queryAtPoint not implemented. You must used queryInRect() method."); //$NON-NLS-1$

	}

	/**
	 * Builds a query string requesting a selection of attributes and/or a MAPINFO geometry 
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get searchtype from that
	 * @param geometry
	 *            region geometry to use, converted to WKT
	 */
	public String queryInRegion(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams, 
			Geometry geometry) throws Exception {

		String newQuery = updateQuery(tableDescHelper, columnNames, queryParams);
		
		VectorGeometry region = (VectorGeometry) geometry;
		VectorGeometry currentPolygon = null;
		List currentInnerRings = new ArrayList();
		StringBuffer sb = new StringBuffer();
		sb.append("MULTIPOLYGON(");
		PointList pointList;
		while ((pointList = region.getNextPointList()) != null) {
			VectorGeometry ring;
			int numPoints = pointList.getPointCount();
			double[] points = new double[numPoints * 2];
			pointList.getNextPoints(points, 0, numPoints);
			ring = new VectorGeometryImpl(Geometry.TYPE_REGION, region.getCoordSys(),
					new PointListImpl[] { new PointListImpl(points) });
			if ((currentPolygon == null) ||
					!GeoUtilities.isRegionInRegion(ring, currentPolygon)) {
				// this is an outer ring
				if (currentPolygon != null) sb.append("),");
				currentPolygon = ring;
				currentInnerRings = new ArrayList();
				sb.append("(");
			} else if (isIncluded(ring, currentInnerRings)) {
				// this is an outer ring. the current outer ring is not needed anymore
				sb.append("),(");
				currentPolygon = ring;
				currentInnerRings = new ArrayList();
			} else {
				// this is an inner ring
				currentInnerRings.add(ring);
				sb.append(",");
			}
			sb.append("(");
			for (int i = 0; i < points.length; i+=2) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(points[i]+" "+points[i+1]);
			}
			sb.append(")");
		}
		sb.append(")");
		sb.append(")");
		if (log.isDebugEnabled()) {
			log.debug("WKT of the region parameter: "+sb.toString()); //$NON-NLS-1$
		}
        newQuery = addSpatialWhereClause(tableDescHelper, newQuery, sb.toString(), queryParams);
        
		log.trace("queryInRegion=" + newQuery); //$NON-NLS-1$
		return newQuery;

	}

	private boolean isIncluded(VectorGeometry included, List list) throws Exception {
		for (int i = 0, size = list.size(); i < size; i++) {
			if (GeoUtilities.isRegionInRegion(included, (VectorGeometry)list.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Not implemented; always throws an UnsupportedOperationException.
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get attributes and searchtypes from that
	 * @param point
	 *            center point
	 * @param radius
	 *            distance to the center in world unit
	 */
	public String queryInRadius(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
			DoublePoint point, double radius) throws Exception {

		throw new UnsupportedOperationException(
				"DBGMLQueryBuilder : queryInRadius not implemented. You must used queryInRect() method."); //$NON-NLS-1$

	}

	/**
	 * Builds a query string from a query where the result set should only contain a single resultset 
	 * in which the specified attribute is having the value specified.
	 * 
	 * @param tableDescHelper
	 *            descriptive resources for the table/view/spatial query
	 * @param columnNames
	 *            attributes to fetch
	 * @param queryParams
	 *            get fetch items from that
	 * @param searchColumn
	 *            name
	 * @param attribute
	 *            value
	 */
	public String queryByAttribute(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams,
			String searchColumn, Attribute attribute) throws Exception {
		return queryByAttributes(tableDescHelper, Arrays.asList(columnNames), queryParams,
				Arrays.asList(new String[] { searchColumn }),
				Arrays.asList(new AttOperator[] { AttOperator.eq }),
				Arrays.asList(new AttTuple[] { new AttTuple(attribute) }));
	}

	/**
	 * Builds a query string from a query where the result set should only 
	 * contain a single resultset in which the Primary Key is having one of the value specified.
	 *
	 * @param tableDescHelper descriptive resources for the table/view/spatial query
	 * @param columnNames attributes to fetch
	 * @param queryParams get fetch items from that
	 * @param idColumns column for the primarykey match
	 * @param keys primary key values
	 * 
	 *@return the query
	 */
	public String queryByPrimaryKey(PostGISTableDescHelper tableDescHelper, String[] columnNames, 
			QueryParams queryParams, String[] idColumns, PrimaryKey[] keys) throws Exception {
		List opps = new ArrayList();
		List tuples = new ArrayList();
		for (int i = 0; i < idColumns.length; i++) {
			opps.add(AttOperator.eq);
		}
		for (int i = 0; i < keys.length; i++) {
			PrimaryKey key = keys[i];
			AttTuple tup = new AttTuple();
			for (int j = 0; j < key.getAttributeCount(); j++) {
				tup.add(key.getAttribute(j));
			}
			tuples.add(tup);
		}
		
		return queryByAttributes(tableDescHelper, Arrays.asList(columnNames), queryParams, 
				Arrays.asList(idColumns), Arrays.asList((AttOperator[])opps.toArray(new AttOperator[0])), 
				Arrays.asList((AttTuple[])tuples.toArray(new AttTuple[0])));
	}

	
	/**
	 * Builds a query string from a query where the result set should only 
	 * contain a single resultset in which the specified attribute is having one of the valued 
	 * specified and where each row in attributeTuples specifies a set 
	 * of attribute values where the values are anded together. 
	 * Only the 'equals' operator is applied.
	 *
	 * @param tableDescHelper descriptive resources for the table/view/spatial query
	 * @param columnNames attributes to fetch
	 * @param queryParams get fetch items from that
	 * @param attNames attNames[n] is the column name for the attribute in attValues column n
	 * @param attOperators operators, one per attribute name
	 * @param attValues attribute tuples
	 * 
	 * @return the query
	 */
	public String queryByAttributes(PostGISTableDescHelper tableDescHelper, 
			List columnNames, QueryParams queryParams,
			List attNames, List attOperators, 
			List attValues) throws Exception {
		
	    if (attOperators.size() != attNames.size()) {
	    	throw new Exception("Wrong number of attribute operators. Should be equals to the number of attribute names.");
	    }
	    
		for (int i = 0; i < attOperators.size(); i++) {
			AttOperator op = (AttOperator)attOperators.get(i);
			if (!op.equals(AttOperator.eq)) {
				log.warn("Only using attribute operator 'equals'");
			}
		}
		
        //add attribute & geometry where clause
        String newQuery = updateQuery(tableDescHelper, (String[])columnNames.toArray(new String[0]), queryParams);
        
        StringBuffer sb = new StringBuffer(newQuery);
        sb.append(" where "); 
        if (attValues.size() == 0) {
        	sb.append("false");
        }
        for (int i = 0; i < attValues.size(); i++) {
            AttTuple tuple = (AttTuple) attValues.get(i);
            if (tuple.size() != attNames.size()) {
            	throw new Exception("Each attribute tuple should contains same number of values than the number of attribute names.");
            }
            if (i > 0) {
            	sb.append(" OR "); 
            }
            sb.append("(");
            for (int j = 0; j < attNames.size(); j++) {
            	if (j > 0) {
            		sb.append(" AND "); 
            	}
            	sb.append(TableInfoUtil.quote((String)attNames.get(j)));
            	
            	Attribute attribute = tuple.get(j);
            	if (attribute.isNull()) {
                    sb.append(" is null");
            	} else {
            		sb.append("=");
            		if (!attribute.isNumeric()) {
            			sb.append("'");
            			// escape quotes inside the string literal
            			sb.append(attribute.toString().replace("'", "''"));
            		} else {
            			sb.append( attribute.toString());
            		}
            		if (!attribute.isNumeric()) {
            			sb.append("'");
            		}
            	}
            }
            sb.append(")");
        }

		return sb.toString();
		
	}
	
		
	/**
	 * This method updates SELECT statement.
	 *  
	 * @return Returns the updated query
	 * @throws Exception
	 */
	private String updateQuery(PostGISTableDescHelper tableDescHelper, String[] columnNames, QueryParams queryParams) throws Exception {
		
		// We are starting a new query
		StringBuffer newQuery = new StringBuffer();
		newQuery.append("SELECT ");

		int c = 0;
		if (columnNames != null) {
			for (int i = 0; i < columnNames.length; i++) {

				if (i > 0) {
					newQuery.append(", ");
				}
				String cName = columnNames[i];
				newQuery.append(TableInfoUtil.quote(cName));

				c++;
			}
		}
		
		// Add the primary keys to the SELECT statement if necessary.
		if (queryParams.getPrimaryKey()) {
			String[] primaryKeyColumns = tableDescHelper.getPrimaryKeyColumns();
			for (int i = 0; i < primaryKeyColumns.length; i++) {
				if (columnNames == null || !Arrays.asList(columnNames).contains(primaryKeyColumns[i])) {
					if (c > 0) {
						newQuery.append(", ");
					}
					newQuery.append(TableInfoUtil.quote(primaryKeyColumns[i]));
					c++;
				}
			}
		}
		// Add the rendition column to the SELECT statement if necessary.
		if (queryParams.getRendition()) { 
			if (tableDescHelper.getRenditionColumn() != null && !tableDescHelper.getRenditionColumn().equals("")) {
				if (c > 0) {
					newQuery.append(", ");
				}
				newQuery.append(TableInfoUtil.quote(tableDescHelper.getRenditionColumn()));
				c++;
			}
		}
		// Add the label rendition column to the SELECT statement if necessary.
		if (queryParams.getLabelRendition()) { 
			if (tableDescHelper.getLabelRenditionColumn() != null && !tableDescHelper.getLabelRenditionColumn().equals("")) {
				if (c > 0) {
					newQuery.append(", ");
				}
				newQuery.append(TableInfoUtil.quote(tableDescHelper.getLabelRenditionColumn()));
				c++;
			}
		}
		// Add the geometry column to the SELECT statement if necessary.
		if (queryParams.getGeometry()) {
			if (c > 0) {
				newQuery.append(", ");
			}
			String spatialColumn = TableInfoUtil.quote(tableDescHelper.getSpatialColumn());
			String geomTypeCol = "GeometryType(" + spatialColumn + ") as _pgGeometryTypeAlias";
			newQuery.append("ST_AsBinary (" + spatialColumn + ") " + " as " + spatialColumn + ", " + geomTypeCol);
			c++;
		}
		
		if (c == 0) {
			throw new Exception("Unable to build a query with no select items (no columns, no geometry, etc.).");
		} 

		newQuery.append(" FROM (" + tableDescHelper.getQuery() + ") as foo");
		
		log.debug("updateQuery=" + newQuery.toString()); //$NON-NLS-1$
		return newQuery.toString();
	}
	
	
    /**
     * This method adds the spatial WHERE clause to the query.
     *
     * @param tableDescHelper
     * @return Returns the query with the WHERE clause
     * @throws Exception
     */
    private String addSpatialWhereClause(PostGISTableDescHelper tableDescHelper, String query, String textGeom, QueryParams queryParams) 
            throws Exception 
    {
		
		StringBuffer spatialQuery = new StringBuffer(query);
		
		// Add a spatial predicate
		String spatialColumn = TableInfoUtil.quote(tableDescHelper.getSpatialColumn());
		spatialQuery.append(
				" WHERE (ST_GeomFromText('"+textGeom+"',ST_SRID("+spatialColumn+")) && "+spatialColumn+")");

   		if (queryParams.getSearchType() == SearchType.partial) {
   			spatialQuery.append(
   				" AND ST_Intersects(ST_GeomFromText('"+textGeom+"',ST_SRID("+spatialColumn+")), "+spatialColumn+")");
   		}
   		if (queryParams.getSearchType() == SearchType.entire) {
   			spatialQuery.append(
   				" AND ST_Contains(ST_GeomFromText('"+textGeom+"',ST_SRID("+spatialColumn+")), "+spatialColumn+")");
   		}
    
		
		return spatialQuery.toString();
    }
	
}
