package com.obbelio.map.loader;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.oraso.OracleSRID;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.jdbc.SpatialQueryDef;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Query builder for Oracle 10g spatial tables.
 * Supports the basic rectangle and point searches on Oracle Spatial 10g tables
 * without splicing the query for geodetic data.
 */
public class Oracle10gQueryBuilder extends AbstractOracleQueryBuilder implements Serializable {
    private static Log log = LogFactory.getLog(Oracle10gQueryBuilder.class);
   
    public Oracle10gQueryBuilder() {
            super();
    }

    public Oracle10gQueryBuilder(Properties props) {
           super(props);
    }

    /**
     * The caller's QueryParams are copied before geometry and rendition are forced on, so the
     * caller's object is unchanged.
     */
    public SpatialQueryDef queryInRectangle(MapJ mapj, Layer layer, SpatialQueryDef queryDef, String[] columnNames,
                    QueryParams queryParams, DoubleRect rect) throws Exception {
       
	    //  we always return the geometry
        queryParams = new QueryParams(queryParams);
        queryParams.setGeometry(true);
        queryParams.setRendition(true);
      
        // The query field is taken from the first queryDef seen. Later calls reuse it even when
        // given a different queryDef.
        if (query == null)
        	query = queryDef.getQuery();
       
        // The text "NULL" goes straight into the SQL. An SRID lookup that returns 0 also leaves it
        // as NULL.
        String srid = "NULL";
        if (this.m_bUseSRID) {
            // get the Numeric value of the query coordinate system
            CoordSys coord = queryDef.getSpatialQueryMetaData().getCoordSys();
            int id = OracleSRID.getSRIDFromCS(coord);
            if (id != 0)
            	srid = String.valueOf(id);
         }

        mapj.getNumericCoordSys();
        
        //get the layer spatial column name
        String spatialColumn = queryDef.getSpatialQueryMetaData().getGeometryColumn();
       
        String spatialCondition = "";
        // A configured search-within-rectangle clause takes precedence over the search type.
        if (searchWithinRectangleWhereClause != null) {
        	// when a search-within-rectangle where clause is configured
        	spatialCondition = replaceSpatialCondition(rect, srid);
		}
        else {
        	// create spatial condition from scratch
        	SearchType sType = queryParams.getSearchType();
        	sType.toString();
        	// The search types are compared by value, so any SearchType equal to mbr selects the
        	// bounding-box filter.
        	if(sType.getValue() == SearchType.mbr.getValue())
        		spatialCondition = buildMBRSpatialCondition(spatialColumn, srid, rect);
        	else
        		spatialCondition = buildSpatialCondition(spatialColumn, srid, rect);
		}
       
        // upcase column names
        if (columnNames != null)
            for (int i = 0; i < columnNames.length; i++)
                columnNames[i] =  columnNames[i].toUpperCase();
       
        // build the final query from the select clause and the spatial condition
		String topSelect = buildSelectClause(findRequiredColumns(queryDef, columnNames, queryParams));
		SpatialQueryDef sqd = buildFinalSpatialQuery(topSelect, query, spatialCondition);
		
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
            if (id != 0)
            	srid = String.valueOf(id);
        }
        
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
     
     // Element info (1,1003,3) describes an optimized rectangle given by its lower-left and
     // upper-right corners. For example, rect (-10,20)-(30,40) gives
     // MDSYS.SDO_ORDINATE_ARRAY(-10.0,20.0,30.0,40.0).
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
	
	// SDO_FILTER compares bounding boxes only. It can return rows whose geometry does not itself
	// touch the rectangle.
	whereClause.append(" (MDSYS.SDO_FILTER(" + spatialColumn + 
				",sdo_cs.viewport_transform(MDSYS.SDO_GEOMETRY(2003,null,null,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3),");
	whereClause.append("MDSYS.SDO_ORDINATE_ARRAY(");
	whereClause.append(rect.xmin+ "," + rect.ymin + "," + rect.xmax + "," + rect.ymax);
	whereClause.append("))," + srid + 
				")) = 'TRUE')");
	
	return whereClause.toString();  
}
    
    protected String buildContainsSpatialCondition(String spatialColumn, String srid,
    		DoublePoint point) throws Exception {
    	StringBuffer whereClause = new StringBuffer();
    	// The SRID is placed inside the point geometry. With "NULL" the point carries no SRID.
    	whereClause.append(" (MDSYS.SDO_CONTAINS(" + 
    			spatialColumn + ",MDSYS.SDO_GEOMETRY(2001, " +
    			srid + ", SDO_POINT_TYPE(" + point.x +
    			", " + point.y + ", NULL), NULL, NULL"); 
    	whereClause.append(")) = 'TRUE')");
    	
    	return whereClause.toString();   
    		
    }
   
 }
