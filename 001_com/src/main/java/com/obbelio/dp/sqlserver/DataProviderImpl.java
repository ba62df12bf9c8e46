package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.etc.Index;
import com.obbelio.dp.sqlserver.util.ColumnStatisticsImpl;
import com.obbelio.dp.sqlserver.util.ConnectionBuilder;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.Unit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;

import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Builds SQL Server query text with SQLServerQueryBuilder and hands it, with the shared
 * ConnectionBuilder and a transform from the table's coordinate system to the requested one, to a
 * FeatureSetImpl.
 */
public class DataProviderImpl implements DataProvider {

    private static Logger log = Logger.getLogger(DataProviderImpl.class);
    
    private ConnectionBuilder cb;
    private java.util.Properties connectionProps;
    private String url;
    
    private SQLServerQueryBuilder queryBuilder = null;
    /**
     * Filled on the first getTableInfo call and reused afterwards whatever helper is passed, so
     * one instance serves a single table.
     */
    private TableInfo tableinfo = null;
    
    public DataProviderImpl( String url, String user, String password, Properties connectionProps ) {
        log.debug( "new DataproviderImpl(url, user, password, connectionProps)" );
        log.debug( "     url : " + url );
        log.debug( "     user : " + user );
        log.debug( "     password : " + ( password != null ? "****" : null ) );
        
        queryBuilder = new SQLServerQueryBuilder();
        
        this.url = url;
        // A caller-supplied Properties object is used directly, so the user and password below are
        // written into the caller's object.
        this.connectionProps = connectionProps != null ? connectionProps : new Properties();
        if( user != null )
            this.connectionProps.put( "user", user );
        if( password != null )
            this.connectionProps.put( "password", password );

        // Receives the field, so a null argument still yields the defaulted Properties holding
        // user and password.
        cb = new ConnectionBuilder( this.connectionProps, url );
        try {
            // Loading the named class lets the JDBC driver register itself. A missing class is
            // only logged, so construction still succeeds.
            String className = this.connectionProps.getProperty( "driver" );
            //if the driver class name is not specified, probably we are in the case of using
            //the mipool connection manager.
            if( className != null )
            {
                Class.forName( className);
            }
            else
            {
                log.debug("Driver class name not specified. Normal in case of mipool connection.");
            }
        } catch( ClassNotFoundException e ) {
            log.error( "Driver not specified", e );
        }

    }
    
    
    public void dispose() throws Exception {
        // Nothing is released here; the method only logs.
        log.debug("method dispose() Not Implemented.");
    }

    public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {
        log.info("getTableInfo()");
        if(tableinfo == null)
        {
            log.debug("Building TableInfo");
            tableinfo = TableInfoFactory.createTableInfo( (SQLServerTableDescHelper )tableDescHelper, cb );
        }
        return tableinfo;
    }

    /**
	* 	@param tableDescHelper the table that is to be queried.
	*  @param columnNames the names of the columns to return
	                        | if null all columns are returned
	*   @param coordSys the returned feature set geometry coordinate system
	*   @param queryParams the specified search and object parameters
	*/
    public FeatureSet queryAll( TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, QueryParams queryParams) throws Exception {
    	// Every query follows the same order: build the transform from the table to the requested
    	// system, build the SQL, then give both to a new FeatureSetImpl.
    	CoordTransform coordTransform 	= buildCoordTransform(tableDescHelper,coordSys);
    	String spatialquery 			= queryBuilder.queryAll((SQLServerTableDescHelper )tableDescHelper, columnNames, queryParams);
        log.debug("queryAll =" + spatialquery);
    	return new FeatureSetImpl((SQLServerTableDescHelper )tableDescHelper, cb, spatialquery, coordTransform );

    }

    /**
	* 	@param tableDescHelper the table that is to be queried.
	*  @param columnNames the names of the columns to return
	                        | if null all columns are returned
	*   @param coordSys the coordinate system of the incoming queryRect.
	*   @param inDoubleRect the rectangle to query within
	*   @param queryParams the specified search and object parameters
	*/ 
    public FeatureSet queryInRect( TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, DoubleRect inDoubleRect, QueryParams queryParams ) throws Exception {
    	CoordTransform coordTransform 	= buildCoordTransform(tableDescHelper,coordSys);
    	// The rectangle arrives in the requested system and is converted into the table's system
    	// before it goes into the SQL.
    	DoubleRect doubleRect 			= transformRectangle(inDoubleRect, coordTransform);
    	String spatialquery 			= queryBuilder.queryInRectangle((SQLServerTableDescHelper )tableDescHelper, columnNames, queryParams, doubleRect);
        
    	log.debug( "queryInRect= " + spatialquery);
    	return new FeatureSetImpl((SQLServerTableDescHelper)tableDescHelper, cb, spatialquery, coordTransform );
    }
    
    /**
     * @param destCoordSys The coordinate system of the point, and
     *  desired returned feature set geometry coordinate system.
     * @param doublePoint The location of the point
     * @param screenCoordSys the screen coord sys, used to calc the tolerance
     * @param queryParams
     * (extended parms specifying attribute query, etc.)
     * @throws Exception
     */  
    public FeatureSet queryAtPoint( TableDescHelper tableDescHelper, 
            String[] columnNames,CoordSys destCoordSys,
            DoublePoint doublePoint, CoordSys screenCoordSys, 
            QueryParams queryParams ) throws Exception {
        // The tolerance is measured in screen units: the point is moved to screen coordinates,
        // buffered there, and the buffer mapped back.
        CoordTransform coordTransform = new CoordTransform( destCoordSys, screenCoordSys);
        // Cloned because forward converts in place; the caller's point is left unchanged.
        DoublePoint doublePoint_ = (DoublePoint)doublePoint.clone();
        coordTransform.forward( doublePoint_ );
        DoubleRect rectBuffer = buildPointBuffer( doublePoint_ );
        // This changes the caller's QueryParams, so later use of the same object also searches
        // partially.
        queryParams.setSearchType(SearchType.partial);
        // Maps the screen-unit buffer back into destCoordSys, the system the rest of the query
        // expects.
        coordTransform.inverse( rectBuffer );
        return smartQueryAtPoint( 
             (SQLServerTableDescHelper)tableDescHelper, 
             columnNames, destCoordSys, rectBuffer, queryParams );
    }
    private FeatureSetImpl smartQueryAtPoint( SQLServerTableDescHelper helper, String[] columnNames, CoordSys destCoordSys, DoubleRect rectBuffer, QueryParams queryParams ) throws Exception {
        FeatureSetImpl fs;
        // With a spatial index the buffer is sent as a rectangle query; otherwise it becomes a
        // four-corner region polygon with corners (xmin,ymin), (xmax,ymin), (xmax,ymax),
        // (xmin,ymax).
        if( helper.getIndex() == Index.spatial ) {
            // destCoordSys is passed as the query system because the buffer is already back in it;
            // the called method converts to the table's system.
            fs = (FeatureSetImpl)queryInRect( helper, columnNames, destCoordSys, rectBuffer, queryParams );
        } else {
            PointListImpl pli = new PointListImpl( new double[] { rectBuffer.xmin, rectBuffer.ymin, rectBuffer.xmax, rectBuffer.ymin, rectBuffer.xmax, rectBuffer.ymax, rectBuffer.xmin,rectBuffer.ymax } );
            PointListImpl[] plis = new PointListImpl[] { pli };
            // 3 = region geometry
            VectorGeometry geom = new VectorGeometryImpl( Geometry.TYPE_REGION, destCoordSys, plis );
            fs = (FeatureSetImpl)queryInRegion( helper, columnNames, destCoordSys, geom, queryParams );
        }
        return fs;
        
    }
    
    /** 
    *  @param tableDescHelper the table that is to be queried
    *  @param columnNames the names of the columns to return
                                | if null all columns are returned
    *   @param coordSys of the returned feature set geometry
    *   @param attribute the attribute to query for
    *   @param column 
    *   @param queryParams the specified search and object parameters
    */
    public FeatureSet queryByAttribute( TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, Attribute attribute, String column, QueryParams queryParams ) throws Exception {
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys );
        String spatialquery = queryBuilder.queryByAttribute((SQLServerTableDescHelper )tableDescHelper, columnNames, queryParams, column, attribute);
        log.debug("queryByAttribute =" + spatialquery);
        return new FeatureSetImpl((SQLServerTableDescHelper )tableDescHelper, cb, spatialquery, coordTransform );
    }

    
    /**
     *  @param tableDescHelper the table that is to be queried
     *  @param coordSys of the returned feature set geometry
     *  @param resultColumns the names of the columns to return
     *  @param columnNames the names of the key columns for restraint
     *  @param operators
     *  @param tuples the values to query for
     *  @param queryParams the specified search and object parameters
     * @throws Exception
     */
    public FeatureSet queryByAttributes( TableDescHelper tableDescHelper, CoordSys coordSys, List resultColumns, List columnNames, List operators, List tuples, QueryParams queryParams ) throws Exception {
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys );
        String spatialquery = queryBuilder.queryByAttributes((SQLServerTableDescHelper )tableDescHelper, resultColumns, queryParams, columnNames, operators, tuples);
        log.debug("queryByAttributes =" + spatialquery);
        return new FeatureSetImpl((SQLServerTableDescHelper )tableDescHelper, cb, spatialquery, coordTransform );
    }

    public FeatureSet queryByPrimaryKey( TableDescHelper tableDescHelper,
            String[] columnNames, CoordSys coordSys, PrimaryKey[] primaryKey,
            QueryParams queryParams ) throws Exception {
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys );
        TableInfo ti = getTableInfo( tableDescHelper );
        // Primary key info holds column positions; they are turned into names for the query
        // builder, keeping the key's order.
        String[] idcolumns = new String[ti.getPrimaryKeyInfo().length];
        for(int i = 0; i < ti.getPrimaryKeyInfo().length; i++){
        	idcolumns[i] = ti.getColumnName( ti.getPrimaryKeyInfo()[i] );
        }
        String spatialquery = queryBuilder.queryByPrimaryKey((SQLServerTableDescHelper )tableDescHelper, columnNames, queryParams, idcolumns, primaryKey);
        log.debug("queryByPrimaryKey =" + spatialquery);
        return new FeatureSetImpl((SQLServerTableDescHelper )tableDescHelper, cb, spatialquery, coordTransform );
    }

    public FeatureSet queryInRadius( TableDescHelper tableDescHelper,
            String[] columnNames, CoordSys coordSys, 
            DoublePoint doublePoint, double param, Unit unit, QueryParams queryParams) throws Exception {
        // The inverse call below converts a copy of the caller's DoublePoint in place, from the
        // requested system into the table's system.
        CoordTransform coordTransform 	= buildCoordTransform(tableDescHelper,coordSys);
        
        // make the transformation for the center point
        doublePoint = (DoublePoint)doublePoint.clone();
        coordTransform.inverse(doublePoint);
        
        // The circle is built around the converted centre in the table's system as a 100-point
        // region, with the radius unit matched by its abbreviation.
        VectorGeometry geom = GeometryUtils.createCircularRegion(
        		doublePoint, coordTransform.getSrcCoordSys(), param, 
        		UnitFactory.createLinearUnit(unit.getAbbreviation()), 100);
        
        // The circle is already in the table's system, so it goes to the builder without the
        // per-ring conversion queryInRegion does.
        String spatialquery = queryBuilder.queryInRegion((SQLServerTableDescHelper)tableDescHelper,columnNames, queryParams, geom );
        
        log.debug("queryInRadius =" + spatialquery);
        return new FeatureSetImpl((SQLServerTableDescHelper)tableDescHelper, cb, spatialquery, coordTransform );
    }
    
    /**
    * @param tableDescHelper the table that is to be queried.
    * @param columnNames the names of the columns to return | if null all columns are returned
    * @param  coordSys the coordinate system of the points in the Region object. 
    * @param  geometry defining the area to query. This should be a Region Geometry and is usually a circle or rectangle
    * 
    * @param queryParams the specified search and object parameters
    */    
    public FeatureSet queryInRegion( TableDescHelper tableDescHelper, 
            String[] columnNames, CoordSys coordSys, Geometry geometry, 
            QueryParams queryParams) throws Exception {
        // The transform is built before the type check, so a null coordSys fails here even for a
        // non-region geometry.
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys );
        // 3 = region geometry
        if (geometry.getType() != Geometry.TYPE_REGION) 
            throw new RuntimeException(
                    "Geometry type not supported. Use only region object as parameter.");
            
        // Only region type 3 gets here, so every ring is read from the VectorGeometry.
        VectorGeometry vGeometry = (VectorGeometry) geometry;
        PointListImpl[] transformedPLS = new PointListImpl[vGeometry.getPointListCount()];
        
        log.debug( "The region parameter is composed of " + transformedPLS.length + " pointlists (rings)");
        for(int i = 0; i <  transformedPLS.length; i++) {
            // getNextPointList advances through the rings, so each one is read exactly once, in
            // order.
            PointList pointList = vGeometry.getNextPointList();
            int numPoints = pointList.getPointCount();
            double[] points = new double[numPoints * 2];
            pointList.getNextPoints(points, 0, numPoints);
            // Converts the ring in place from the query system into the table's system;
            // points.length / 2 equals numPoints.
            coordTransform.inverse(points, points.length / 2);
            transformedPLS[i] = new PointListImpl(points);
        }
        
        // The rebuilt region carries the table's system, matching the converted coordinates.
        Geometry geom = new VectorGeometryImpl( Geometry.TYPE_REGION, tableDescHelper.getCoordSys(), transformedPLS);        
        String spatialquery = queryBuilder.queryInRegion((SQLServerTableDescHelper)tableDescHelper,columnNames, queryParams, geom );
        log.debug("queryInRegion =" + spatialquery);
        return new FeatureSetImpl((SQLServerTableDescHelper)tableDescHelper, cb, spatialquery, coordTransform );
    }

    /**
     * Reads only the requested column without geometry. All statistics are finished inside the
     * ColumnStatisticsImpl constructor, so the feature set can be disposed before the result is
     * returned.
     */
    public ColumnStatistics queryForColumnStatistics( TableDescHelper tableDescHelper, 
                                                      String column, QueryParams queryParams) 
    throws Exception {
        log.debug( "queryForColumnStatistics()" );
        
        FeatureSet fs = null;
        
        try {
            String[] columnNames = {column};
            log.debug( "columnNames=" + columnNames );
            // Changes the caller's QueryParams; geometry stays off for later queries that reuse
            // it.
            queryParams.setGeometry(false);
            fs = queryAll(tableDescHelper, columnNames, tableDescHelper.getCoordSys(), queryParams);
            return new ColumnStatisticsImpl(fs, column); 
        } finally {
            try {
                // A failure while disposing is swallowed so it cannot replace the returned
                // statistics or an exception already thrown.
                if( fs != null ) {
                    fs.dispose();
                }
            } catch (Exception e)  { }
        } // finally
    }

    /**
     * Source is always the table's system and destination the requested one; both must be
     * non-null, since the log lines dereference them.
     */
    private CoordTransform buildCoordTransform( TableDescHelper tableDescHelper, CoordSys coordSys) throws Exception {

        log.debug("SRC : tableDescHelper.getCoordSys()="+ tableDescHelper.getCoordSys().toMapBasicString());
        log.debug("DEST : coordSys="+ coordSys.toMapBasicString());

        return new CoordTransform(tableDescHelper.getCoordSys(), coordSys);
    }

/**
 *   Build a rectangle around the specified point buffered by 1.5 units on each side
 *   @param point the point around which to build the search rectangle
 *   @return the search rectangle
 */
private DoubleRect buildPointBuffer( DoublePoint point ) throws Exception 
{
  // The 1.5 is in the units of the point's own system; queryAtPoint passes screen coordinates.
  // Point (10, 20) gives (8.5, 18.5) to (11.5, 21.5).
  return new DoubleRect( point.x-1.5, point.y-1.5, point.x+1.5, point.y+1.5);
}
    
    private DoubleRect transformRectangle(DoubleRect rect, CoordTransform coordTransform) {
    	
    	log.debug("transformRectangle - original: " + rect.toString());
    	
    	// Converts a rectangle from the destination to the source system through datumless
    	// long/lat. It keeps the bounding box of the four converted corners, because a converted
    	// rectangle's edges need not stay axis-aligned.
    	CoordSys src = coordTransform.getSrcCoordSys();
    	CoordSys dest = coordTransform.getDestCoordSys();
    	
    	CoordTransform longLatToScreen = new CoordTransform(CoordSys.longLatDatumless , dest);
    	CoordTransform srcToLongLat = new CoordTransform(src, CoordSys.longLatDatumless);
    	
    	DoubleRect newRect = new DoubleRect();
    	// Starts an empty box that the four merges below expand.
    	newRect.initBounds();
    	
    	// Cloned so the caller's rectangle is never modified.
    	DoubleRect dRect = (DoubleRect) rect.clone();
    	
    	DoublePoint dp = new DoublePoint(dRect.xmin, dRect.ymin);
    	// Two inverses in turn: destination to long/lat, then long/lat to source.
    	longLatToScreen.inverse(dp);
    	srcToLongLat.inverse(dp);
    	newRect.merge(dp);
    	// new rect now composed of one point
    		
    	dp = new DoublePoint(dRect.xmin, dRect.ymax);
    	longLatToScreen.inverse(dp);
    	srcToLongLat.inverse(dp);
    	newRect.merge(dp);
    	// new rect now composed of two points
    	
    	dp = new DoublePoint(dRect.xmax, dRect.ymax);
    	longLatToScreen.inverse(dp);
    	srcToLongLat.inverse(dp);
    	newRect.merge(dp);
    	// new rect now composed of three points
    	
    	dp = new DoublePoint(dRect.xmax, dRect.ymin);
    	longLatToScreen.inverse(dp);
    	srcToLongLat.inverse(dp);
    	newRect.merge(dp);
    	// new rect composed of all four points.
    	
    	log.debug("transformRectangle - result: " + newRect.toString());
    	
		return newRect;
	}

}
