package com.obbelio.map.loader;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query builder for Oracle 10g spatial tables.
 * Wide rectangle searches on geodetic tables are spliced into several sub-windows.
 */
public class Oracle10gSplicingQueryBuilder extends AbstractOracleQueryBuilder implements Serializable {
    private static Log log = LogFactory.getLog(Oracle10gSplicingQueryBuilder.class);

    /**
     * This is the widest longitude span, in degrees, queried in one window. Wider geodetic
     * rectangles are split into windows of at most this width.
     */
    private static final double MAX_SPREAD = 90.0;
    private static final DoubleRect EARTH = new DoubleRect(180.0d, 90.0d, -180.0d, -90.0d);
    /**
     * These extents sit just inside the world bounds and are used to clip geodetic rectangles for
     * the configured where clause.
     */
    private static final  DoubleRect GEXTENTS = new DoubleRect(179.99d, 89.99d, -179.99d, -89.99d);
	/**
	 * This flag is set only when m_bUseSRID is true. Otherwise it keeps its initial FALSE or the
	 * value from an earlier call.
	 */
	private Boolean isGeodetic = Boolean.FALSE;

    public Oracle10gSplicingQueryBuilder() {
            super();
    }

    public Oracle10gSplicingQueryBuilder(Properties props) {
           super(props);
    }

    public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                    QueryParams queryParams, com.zalberio.util.DoubleRect rect) throws Exception {
        //  we always return the geometry
        queryParams = new QueryParams(queryParams);
        queryParams.setGeometry(true);
        queryParams.setRendition(true);
      
      if (query == null)
    	  query = queryDef.getQuery();
    	
       
      //  1- Get the srid for geometry column
      String srid = "NULL";
      if (this.m_bUseSRID) {
          // get the Numeric value of the query coordinate system
          CoordSys coord = queryDef.getSpatialQueryMetaData().getCoordSys();
          isGeodetic = OracleSRID.isGeodetic(coord);
          int id = OracleSRID.getSRIDFromCS(coord);
          // Here an SRID of 0 is written as "0", not NULL.
          srid = String.valueOf(id);
      }

      //  2- get the view port coordinate system
      CoordSys coord = mapj.getNumericCoordSys();
      OracleSRID.getSRIDFromCS(coord);
      
      // get the layer spatial column name
      String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
      String spatialCondition = "";
      
      String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
      
      SpatialQueryDef sqd;
      
      if (searchWithinRectangleWhereClause != null) {
      	// when a search-within-rectangle where clause is configured
    	  DoubleRect fixRect = rect;
    	  // A geodetic rectangle reaching past ±179.99/±89.99 is clipped first. For example, x
    	  // from -200 to 50 becomes -179.99 to 50.
    	  if(isGeodetic && !(GEXTENTS.contains(rect))) { 
    		  fixRect = GEXTENTS.intersection(rect);
    	  }
      	spatialCondition = replaceSpatialCondition(fixRect, srid);
      	sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
      }
      else  if (!isGeodetic) {
      	// create spatial condition from scratch
    	  SearchType sType = queryParams.getSearchType();
          if(sType.getValue() == SearchType.mbr.getValue())
        	 spatialCondition = buildMBRSpatialCondition(spatialColumn, srid, rect);
          else
        	 spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
      	sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
      }
      else { 
    		SearchType sType = queryParams.getSearchType();
    	  // geodetic CSes are longitude dominant, and correspond to xmax-xmin
    	  if ((rect.xmax-rect.xmin) > MAX_SPREAD) {
    		  if (((rect.xmax-rect.xmin) >= 360d) && 
    				  ((rect.ymax-rect.ymin) >= 180d)) {
    			  // the whole world was asked for, no spatial condition needed
    			  sqd = new SpatialQueryDef(String.format("%s from (%s)", topSelect, query), m_outMetaData);
    		  }
    		  else
    			  sqd = buildSplicedSpatialQuery(layer.getTableDescHelper(), queryParams, topSelect, srid, rect);  
    	  }
    	  else {
    		  if(sType.getValue() == SearchType.mbr.getValue())
 	             	spatialCondition = buildMBRSpatialCondition(spatialColumn, srid, rect);
    		  else
    		  	spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
    		  sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
    	  }
      }
      log.info("queryInRectangle sql: " + sqd.getQuery());
      return sqd;
    }
    
    
    /**
     * The point is widened into a rectangle. ANYINTERACT is always used here, whatever the search
     * type, and queryParams is neither copied nor altered.
     */
    public SpatialQueryDef queryAtPoint(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                    QueryParams queryParams, DoublePoint point) throws Exception {
       //decompose point into a rectangle buffer for optimization
    	DoubleRect rect = buildRectBuffer(mapj, layer, point, queryDef);
      
        queryDef.getSpatialQueryMetaData().getGeometryColumn();
        
        if (query == null)
        	query = queryDef.getQuery();
    	      
        //  1- Get the srid for geometry column
        String srid = "NULL";
        if (this.m_bUseSRID) {
            // get the Numeric value of the query coordinate system
            int id = OracleSRID.getSRIDFromCS(queryDef.getSpatialQueryMetaData().getCoordSys());
            // An SRID of 0 is written as "0", not NULL.
            srid = String.valueOf(id);
        }
        
        //get the layer spatial column name
        String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
        String spatialCondition = "";
        if (searchWithinRectangleWhereClause != null) {
        	// when a search-within-rectangle where clause is configured
        	spatialCondition = replaceSpatialCondition(rect, srid);
		}
        else {
        	// create spatial condition from scratch
        	spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
   		}
        String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
    
        SpatialQueryDef sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
        log.info("queryAtPoint sql: " + sqd.getQuery());
        return sqd;
        
    }
    /**
     * creates the spatial condition string for an oracle spatial 10g table partial sql where clause using
     * MDSYS.SDO_RELATE with the ANYINTERACT mask
     * @param spatialColumn the geometry column
     * @param srid the srid of the geometry column
     * @param rect the search rectangle
     * @throws Exception
     */
    protected String buildSpatialCondition(String spatialColumn, String srid, DoubleRect rect) 
    		throws Exception {
   	
     StringBuffer whereClause = new StringBuffer();
     
     // Element info (1,1003,3) describes an optimized rectangle from its lower-left and
     // upper-right corners, in xmin, ymin, xmax, ymax order.
     whereClause.append(" (MDSYS.SDO_RELATE(" + spatialColumn + 
   		 				",sdo_cs.viewport_transform(MDSYS.SDO_GEOMETRY(2003,null,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),");
     whereClause.append("MDSYS.SDO_ORDINATE_ARRAY(");
     whereClause.append(rect.xmin+ "," + rect.ymin + "," + rect.xmax + "," + rect.ymax);
     whereClause.append("))," + srid + 
    	   			"),'mask=ANYINTERACT querytype=WINDOW') = 'TRUE')");
     
	return whereClause.toString();   
   }
    protected String buildMBRSpatialCondition(String spatialColumn, String srid, DoubleRect rect) 
    throws Exception {
	
	StringBuffer whereClause = new StringBuffer();
	
	// SDO_FILTER compares bounding boxes only, so it can return rows whose geometry does not
	// itself touch the rectangle.
	whereClause.append(" (MDSYS.SDO_FILTER(" + spatialColumn + 
				",sdo_cs.viewport_transform(MDSYS.SDO_GEOMETRY(2003,null,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),");
	whereClause.append("MDSYS.SDO_ORDINATE_ARRAY(");
	whereClause.append(rect.xmin+ "," + rect.ymin + "," + rect.xmax + "," + rect.ymax);
	whereClause.append("))," + srid + 
				")) = 'TRUE')");
	
	return whereClause.toString();  
}
    
    protected String buildContainsSpatialCondition(String spatialColumn, String srid, DoublePoint point)
     throws Exception {
    	StringBuffer whereClause = new StringBuffer();
    	whereClause.append(" (MDSYS.SDO_CONTAINS(" + 
    			spatialColumn + ",MDSYS.SDO_GEOMETRY(2001, " +
    			srid + ", SDO_POINT_TYPE(" + point.x +
    			", " + point.y + ", NULL), NULL, NULL"); 
    	whereClause.append(")) = 'TRUE')");
    	
    	return whereClause.toString();   
    		
    }

	/**
	 * Splices a wide rectangle search on a geodetic table into several sub-windows.
	 * Any spread above {@link #MAX_SPREAD} is broken into sub-rectangles which are all queried
	 * for their primary keys; the union of these removes duplicates. The resulting inner
	 * spatial query is joined with the layer query to restore the attributes.
	 *
	 * @param helper the table description
	 * @param qp the query parameters
	 * @param select the select clause
	 * @param srid the srid of the geometry column
	 * @param rect the search rectangle
	 * @return the spliced query
	 */
	private SpatialQueryDef buildSplicedSpatialQuery(TableDescHelper helper, QueryParams qp, String select, String srid,
			DoubleRect rect)  {
		
		// this is only called for geodetic originating from queryInRectangle
		// that means we can do this math with no dependency on CS
		// splice the spread..
		String debugMessage = "bbox %s. xmin=%s ymin=%s xmax=%s ymax=%s";
		DoubleRect bbox = rect; 
		if (log.isDebugEnabled())
			log.debug("bbox to splice: " +  String.format(debugMessage, -1, bbox.xmin, bbox.ymin, bbox.xmax, bbox.ymax));
		
		List<DoubleRect> rects = new LinkedList<DoubleRect>();
		Double spread = bbox.xmax-bbox.xmin;
		Double currentSpread = spread;
        Double currentXMIN = bbox.xmin;
        Boolean done = Boolean.FALSE;
		// Worked example: xmin=-170 and xmax=100 give a spread of 270. The windows are [-170,-80],
		// [-80,10] and [10,100]. The last window takes whatever remains, up to 90.
		while (spread > 0d && !done) {
			if (spread > MAX_SPREAD) {
				spread -= MAX_SPREAD;
				currentSpread = MAX_SPREAD;
			}
			else {
				currentSpread = spread;
				done = Boolean.TRUE;
			}
			//remove the spread
			Double currentXMAX = currentXMIN + currentSpread;
			DoubleRect splice = new DoubleRect(currentXMIN, bbox.ymin, currentXMAX, bbox.ymax);
			rects.add(splice);
			//reset the minx
			currentXMIN = currentXMAX;
		}
		if (log.isDebugEnabled()) {
			for (int i = 0; i < rects.size(); i++) {
				DoubleRect r = rects.get(i);
				log.debug(String.format(debugMessage, i, r.xmin, r.ymin, r.xmax, r.ymax));
			}
		}
		
		String tableName = figureExtractTableName(helper);
       
        // select the primary keys found in each sub-window
        StringBuffer selectPk = new StringBuffer();
        for(String pk : helper.getPrimaryKeyColumns())
               	selectPk.append(pk + ", ");
        // This removes only the final comma and leaves a trailing space. With no primary key
        // columns, lastIndexOf returns -1 and deleteCharAt throws StringIndexOutOfBoundsException.
        selectPk.deleteCharAt(selectPk.lastIndexOf(","));
		
		String spatial = qp.getSearchType() == SearchType.mbr ? 
					"select %s from %s where (MDSYS.SDO_FILTER(%s,sdo_cs.viewport_transform(MDSYS.SDO_GEOMETRY(2003,null,NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),MDSYS.SDO_ORDINATE_ARRAY(%s, %s, %s, %s)), %s)) = 'TRUE')"
				  : "select %s from %s where (MDSYS.SDO_ANYINTERACT(%s,sdo_cs.viewport_transform(MDSYS.SDO_GEOMETRY(2003,null,NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),MDSYS.SDO_ORDINATE_ARRAY(%s, %s, %s, %s)), %s)) = 'TRUE')";
		StringBuffer innerQuery = new StringBuffer();
        for(DoubleRect r : rects) {
        	// Each window selects only primary keys. The union removes keys that are found in more
        	// than one window.
        	innerQuery.append(String.format(spatial, selectPk, tableName, helper.getSpatialColumn(),r.xmin,r.ymin,r.xmax,r.ymax,srid));
        	innerQuery.append(" union ");
        }
        // get rid of trailing union
        int pos = innerQuery.lastIndexOf("union ");
        // Only the last "union " is removed. The space before it stays.
        innerQuery.delete(pos, pos + "union ".length());
        
        //join
        StringBuffer join = new StringBuffer(String.format("join (%s) m on ", query));
        // One equality is added per primary key column, matching the layer rows (m) to the spliced
        // keys (p).
        for(String pk : helper.getPrimaryKeyColumns())
        	join.append(String.format("m.%s = p.%s and ", pk, pk));
        
        join.delete(join.lastIndexOf(" and "), join.length());
    		
        //get the columns and go from there
        String[] columns = select.substring(select.toLowerCase().indexOf("select") + "select".length(), select.length()).split(",");
        StringBuffer mSelect = new StringBuffer();
        for(String column : columns) {
        	mSelect.append("m." + column.trim() + ", ");
        }
        mSelect.deleteCharAt(mSelect.lastIndexOf(","));
       
        String spatialQuery = String.format("select %s from (%s) p %s", mSelect, innerQuery.toString(), join.toString());
        log.debug(String.format("spatialQuery= %s", spatialQuery));
        return(new SpatialQueryDef(spatialQuery, m_outMetaData));
	}

	/**
	 * @param helper the table description
	 * @return the table name, taken from the query when the helper has none
	 */
	private String figureExtractTableName(TableDescHelper helper) {
        // The fallback takes the last token after the last "from", in lower case. "select * from
        // roads" gives "roads". This works only when the table name is the final token of the
        // query.
        String tableName = helper.getTableName();
        if (tableName == null) {
        	StringBuffer from = new StringBuffer(query.toLowerCase());
        	// keep everything after the last "from"
        	from.delete(0, from.lastIndexOf("from") + "from".length());
        	// keep everything after the last space
        	from.delete(0, from.lastIndexOf(" "));
        	
        	tableName = from.toString().trim();
        }
		return tableName;
	}
	
}
