/*
 * Serves feature queries against a PostgreSQL/PostGIS table for the data-provider interface. Each
 * query method first builds a CoordTransform whose source is the table's coordinate system and
 * whose destination is the caller's. It moves any search shape from the caller's coordinates into
 * the table's with the inverse direction, asks the shared PostGISQueryBuilder for a SQL string,
 * and hands that string to a new FeatureSetImpl, which runs it on a connection from the
 * ConnectionBuilder and converts geometries forward into the caller's system. The connection
 * settings, the query builder and a lazily built TableInfo are kept per instance and shared by all
 * queries. Point, radius and statistics queries are built on top of the rectangle, region and
 * all-rows queries.
 */
package com.obbelio.dp.postgis;

import com.obbelio.dp.postgis.util.ColumnStatisticsImpl;
import com.obbelio.dp.postgis.util.ConnectionBuilder;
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * A DataProvider for PostgreSQL/PostGIS database.
 *
 */
public class DataProviderImpl implements DataProvider {

    private static Log log = LogFactory.getLog(DataProviderImpl.class);
    
    /**
     * Hands out the JDBC connections that each FeatureSetImpl runs its query on; built once in the
     * constructor from the URL and connection properties.
     */
    private ConnectionBuilder cb;
   
    /**
     * Connection properties, which also receive the user and password when a user is given; the
     * constructor reads an optional JDBC driver class name from the "driver" key.
     */
    private Properties connectionProps;
    
    private String url;
    
    /**
     * Shared by every query method to turn the table description and search arguments into a SQL
     * string.
     */
    private PostGISQueryBuilder queryBuilder = null; 
    /**
     * Filled by the first getTableInfo call and then returned unchanged, whatever table
     * description later calls pass.
     */
    private TableInfo tableinfo = null;
    
    public DataProviderImpl(String url, String user, String password, Properties connectionProps) {

        log.trace("new DataproviderImpl(url, user, password, connectionProps)");
        log.trace("     url : " + url);
        log.trace("     user : " + user);
        // Only a placeholder is logged in place of the password.
        log.trace("     password : ****");
        
    	queryBuilder = new PostGISQueryBuilder();
         
        this.url=url;
        this.connectionProps = connectionProps;
        
        // Explicit credentials replace any "user" or "password" keys already in the properties;
        // with a null user the properties are used exactly as given.
        if (user != null){
        		// A null properties object is replaced so the credentials have somewhere to go;
        		// otherwise the caller's object is modified in place.
        		if (this.connectionProps == null) {this.connectionProps= new Properties();}
        		this.connectionProps.put("user", user);
        		this.connectionProps.put("password",  password);
        }
       
        // The builder receives the same properties object, including any credentials just added.
        this.cb = new ConnectionBuilder(this.connectionProps, url);

        // Load JDBC driver
        try {
            // Loading the class by name runs its static initializer, which for a JDBC driver
            // registers it with DriverManager; with no "driver" key nothing is loaded here.
            String driver = this.connectionProps.getProperty("driver");
            if (driver != null) {
                Class.forName(driver);
            }
        }
        catch (java.lang.ClassNotFoundException e) {
        	// A missing driver class is only logged, and construction still completes.
        	log.error("Driver not specified", e);
        }
       
    }
    
    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#dispose()
     */
    public void dispose() throws Exception {
    	// Holds no resources of its own: connections belong to the feature sets, which close them
    	// in their own dispose.
    	log.debug("method dispose() Not Implemented.");
        //Do nothing
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
     */
    public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {
        log.trace("getTableInfo()");
        
        // Built on the first call only; the helper must be a PostGISTableDescHelper or the cast
        // throws ClassCastException.
        if (tableinfo == null) {
            log.debug("Building TableInfo");
        	tableinfo = TableInfoFactory.createTableInfo((PostGISTableDescHelper) tableDescHelper, cb);
        } 
        
       return tableinfo;
        
       
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, QueryParams queryParams)
            throws Exception {

        // The SQL is only built here. FeatureSetImpl's constructor executes it, so a bad query
        // fails inside that constructor rather than on the first read.
        String spatialquery = queryBuilder.queryAll((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams);
               
        log.debug("queryAll ="+spatialquery);
               
        // The transform maps the table's coordinate system to the caller's, so returned geometries
        // arrive in coordSys.
        return new FeatureSetImpl( (PostGISTableDescHelper) tableDescHelper, this.cb,  spatialquery,
                buildCoordTransform(tableDescHelper, coordSys));
    
    }
    
	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRect(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoubleRect, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, DoubleRect inDoubleRect, QueryParams queryParams) throws Exception {
        // The rectangle arrives in the caller's coordinates and has to be moved into the table's
        // before the query can compare it with stored geometries.
        CoordTransform coordTransform=buildCoordTransform(tableDescHelper, coordSys);
    	// transformRectangle returns the bounding box of the four reprojected corners, expressed
    	// in the table's coordinate system.
    	DoubleRect doubleRect = transformRectangle(inDoubleRect, coordTransform);
		
    	String spatialquery = queryBuilder.queryInRectangle((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams,  doubleRect);
        
        log.debug("queryInRect ="+spatialquery);
        
        // A second, equal transform is built for the feature set, so the returned geometries go
        // back into coordSys.
        return new FeatureSetImpl( (PostGISTableDescHelper) tableDescHelper, this.cb, spatialquery,
                buildCoordTransform(tableDescHelper, coordSys));
        
   
	}

	/* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columnNames, CoordSys destCoordSys, DoublePoint doublePoint,
            CoordSys screenCoordSys, QueryParams queryParams) throws Exception {
        
        // Here the transform runs from destCoordSys, in which the point is given, to
        // screenCoordSys. Forward therefore moves the point onto the screen and inverse brings it
        // back.
        CoordTransform coordTransform = new CoordTransform(destCoordSys, screenCoordSys);
        // The clone keeps the caller's point unchanged, since forward transforms the point in
        // place.
        DoublePoint doublePoint_ = (DoublePoint) doublePoint.clone();
        coordTransform.forward(doublePoint_);
        // The search box is three screen units wide around the point; for a screen point (100,
        // 200) it spans (98.5, 198.5) to (101.5, 201.5).
        DoubleRect rectBuffer = buildPointBuffer(doublePoint_);
        // Sets the search type on the caller's QueryParams object itself, so the setting stays
        // there after this call returns.
        queryParams.setSearchType(SearchType.partial);
        // The screen box is taken back into destCoordSys, which queryInRect expects as its input
        // system.
        coordTransform.inverse(rectBuffer);
        
        // queryInRect does the further step into the table's coordinates and builds the query.
        FeatureSetImpl fs = (FeatureSetImpl) queryInRect((PostGISTableDescHelper)tableDescHelper, columnNames, destCoordSys, rectBuffer, queryParams);
        return fs;
        
   
       
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, Attribute attribute,
            String operator, QueryParams queryParams) throws Exception {
        
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys);
       
        // The operator and attribute go to the query builder unchanged. The transform only affects
        // returned geometries, since an attribute filter needs no coordinate work.
        String  spatialquery =queryBuilder.queryByAttribute((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams,operator, attribute );
        
        log.debug("queryByAttribute ="+spatialquery);

        return new FeatureSetImpl( (PostGISTableDescHelper)tableDescHelper, this.cb, spatialquery,
                coordTransform);
      
      
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List attributeNames, List operators,
            List values, List connectors, QueryParams queryParams) throws Exception {
        
        CoordTransform coordTransform = buildCoordTransform( tableDescHelper, coordSys);
        
        // The four lists are handed over as they are; pairing names with operators, values and
        // connectors is left to the query builder.
        String  spatialquery =queryBuilder.queryByAttributes((PostGISTableDescHelper) tableDescHelper, attributeNames, queryParams,operators, values, connectors );
        
        log.debug("queryByAttributes ="+spatialquery);

        return new FeatureSetImpl( (PostGISTableDescHelper)tableDescHelper, this.cb,  spatialquery,
                coordTransform);
       
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, PrimaryKey[] primaryKey,
            QueryParams queryParams) throws Exception {
        
        CoordTransform coordTransform = buildCoordTransform(tableDescHelper, coordSys);
        
        // Uses the cached table info, or fills that cache if no earlier call has.
        TableInfo ti=getTableInfo(tableDescHelper);
        
        // getPrimaryKeyInfo gives column positions within the table info; they are turned into
        // names here because the query builder takes names.
        String[] idcolumns= new String[ti.getPrimaryKeyInfo().length];

        // Collect the names of the primary key columns
        for (int i=0; i<ti.getPrimaryKeyInfo().length; i++){
            idcolumns[i]=ti.getColumnName(ti.getPrimaryKeyInfo()[i]);
        }
        String  spatialquery=queryBuilder.queryByPrimaryKey((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams,idcolumns, primaryKey );     
        
        log.debug("queryByPrimaryKey ="+spatialquery);

        return new FeatureSetImpl( (PostGISTableDescHelper)tableDescHelper, this.cb, spatialquery,
            coordTransform);
        
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, DoublePoint doublePoint,
            double radius, Unit unit, QueryParams queryParams) throws Exception {
        CoordTransform coordTransform = buildCoordTransform(tableDescHelper, coordSys);
        // Cloned because inverse transforms in place, and the caller's point must stay as given.
        doublePoint = (DoublePoint) doublePoint.clone();
        // The centre moves from the caller's system into the table's, so the circle is built in
        // the system the data is stored in.
        coordTransform.inverse(doublePoint);
        
        // The circle is built in the transform's source system, which is the table's. The radius
        // uses a linear unit created again from the given unit's abbreviation.
        VectorGeometry geom = GeometryUtils.createCircularRegion(doublePoint, coordTransform.getSrcCoordSys(), radius,
                UnitFactory.createLinearUnit(unit.getAbbreviation()), 100);
        
        // The circle is then searched like any other region through the builder's region query.
        String  spatialquery=queryBuilder.queryInRegion((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams, geom );      
        
        log.debug("queryInRadius ="+spatialquery);

        return new FeatureSetImpl( (PostGISTableDescHelper)tableDescHelper, this.cb, spatialquery,
            coordTransform);
        
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, Geometry geometry,
            QueryParams queryParams) throws Exception {
        CoordTransform coordTransform = buildCoordTransform(tableDescHelper, coordSys);

        // 3 = region geometry type
        if (geometry.getType() != Geometry.TYPE_REGION)
            throw new RuntimeException("Geometry type not supported. Use only region object as parameter.");

        // The region is read as a VectorGeometry to walk its point lists; a region of another
        // class fails this cast.
        VectorGeometry vGeometry = (VectorGeometry) geometry;
        
        // One transformed point list per ring of the input region.
        PointListImpl[] transformedPLS = new PointListImpl[vGeometry.getPointListCount()];

        log.debug("The region parameter is composed of "+transformedPLS.length+" pointlists (rings)");
        // Transform coordinate to table database
        for (int i = 0; i < transformedPLS.length; i++) {
            // Each pass takes the next ring from the geometry in turn.
            PointList pointList = vGeometry.getNextPointList();
            int numPoints = pointList.getPointCount();

            // Points are read into a flat array of x,y pairs, so a ring of 5 points needs 10
            // doubles.
            double[] points = new double[numPoints * 2];

            pointList.getNextPoints(points, 0, numPoints);
            // Transformed in place from the caller's coordinates into the table's; the count
            // passed is the number of points, not of doubles.
            coordTransform.inverse(points, points.length / 2);
            transformedPLS[i] = new PointListImpl(points);
        }

        // The rebuilt region is tagged with the table's coordinate system, matching the
        // transformed points.
        Geometry geom = new VectorGeometryImpl(Geometry.TYPE_REGION, tableDescHelper.getCoordSys(), transformedPLS);

        String spatialquery = queryBuilder.queryInRegion((PostGISTableDescHelper) tableDescHelper, columnNames, queryParams, geom);

        log.debug("queryInRegion ="+spatialquery);

        // As with the other queries, the feature set gets the table-to-caller transform for its
        // results.
        return new FeatureSetImpl((PostGISTableDescHelper) tableDescHelper, this.cb, spatialquery,
                buildCoordTransform(tableDescHelper, coordSys));
      
    }

    /* (non-Javadoc)
     * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String column, QueryParams queryParams)
            throws Exception {
        log.trace("queryForColumnStatistics()");

        FeatureSet fs = null;
        try {
            String[] columnNames = { column };
            log.trace("columnNames=" + columnNames);
            // Only the attribute is needed, so geometry is switched off on the caller's
            // QueryParams object, which keeps that setting afterwards.
            queryParams.setGeometry(false);
            // Passing the table's own coordinate system makes the transform's source and
            // destination the same.
            fs = queryAll(tableDescHelper, columnNames, tableDescHelper.getCoordSys(), queryParams);
            // The finally block disposes the feature set as soon as this constructor returns,
            // closing its statement and connection. ColumnStatisticsImpl can therefore read it
            // only during construction.
            return new ColumnStatisticsImpl(fs, column);
        } finally {
            // Errors from dispose are swallowed so they do not replace the returned statistics or
            // an exception already thrown in the try block.
            try {
                if (fs != null)
                    fs.dispose();
            } catch (Exception e) {
            }
        }
    }
    
    
    /**
     * Source is the table's coordinate system and destination the caller's. Forward maps stored
     * data to the caller, and inverse maps caller input to the table.
     */
    private CoordTransform buildCoordTransform(TableDescHelper tableDescHelper, CoordSys coordSys) throws Exception {
        log.trace("SRC : tableDescHelper.getCoordSys()="+ tableDescHelper.getCoordSys().toMapBasicString());
        log.trace("DEST : coordSys="+ coordSys.toMapBasicString());
        return new CoordTransform( tableDescHelper.getCoordSys(), coordSys);
    }
    
    private DoubleRect buildPointBuffer(DoublePoint point) throws Exception {
        // A square of side 3 centred on the point, in whatever units the point is given in.
        return new DoubleRect(point.x - 1.5, point.y - 1.5, point.x + 1.5, point.y + 1.5);
    }
    
    /*
     * internal method to transform bounding box WYSIWG with screen routines.
     */
    private DoubleRect transformRectangle(DoubleRect rect,  CoordTransform coordTransform) {

        // The rectangle is in the transform's destination system. It is brought back to the source
        // system, the table's, by way of datumless longitude/latitude.
        CoordSys src = coordTransform.getSrcCoordSys();
        CoordSys dest = coordTransform.getDestCoordSys();

        // Its inverse takes a point from the destination system to longitude/latitude.
        CoordTransform longLatToScreen = new CoordTransform(CoordSys.longLatDatumless, dest);
        // Its inverse takes longitude/latitude on to the source system.
        CoordTransform srcToLongLat = new CoordTransform(src, CoordSys.longLatDatumless);

        DoubleRect newRect = new DoubleRect();
        // Starts from initialized bounds, so each merge grows the box to include one transformed
        // corner.
        newRect.initBounds();

        DoubleRect dRect = (DoubleRect)rect.clone();
        // Each corner goes through both inverses in turn and then widens the result. The order
        // lower-left, upper-left, upper-right, lower-right does not change the final box.
        DoublePoint dp = new DoublePoint(dRect.xmin, dRect.ymin);
        longLatToScreen.inverse(dp);
        srcToLongLat.inverse(dp);
        newRect.merge(dp);

        dp = new DoublePoint(dRect.xmin, dRect.ymax);
        longLatToScreen.inverse(dp);
        srcToLongLat.inverse(dp);
        newRect.merge(dp);

        dp = new DoublePoint(dRect.xmax, dRect.ymax);
        longLatToScreen.inverse(dp);
        srcToLongLat.inverse(dp);
        newRect.merge(dp);

        dp = new DoublePoint(dRect.xmax, dRect.ymin);
        longLatToScreen.inverse(dp);
        srcToLongLat.inverse(dp);
        newRect.merge(dp);

        // The smallest box holding all four transformed corners.
        return newRect;

    }

}
