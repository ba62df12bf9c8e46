package com.obbelio.map.dp.dbgml;

import com.obbelio.stats.ColumnStatisticsImpl;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <code>DataProviderImpl</code> implements the MapInfo <a href="http://www.zalberio.com">MapInfo</a>, querying variant (select only) mechanism, to access DBGML Tables
 */
public class DataProviderImpl implements DataProvider {

	/**
	 * Every query method here opens its own connection through getConnection; none is shared
	 * between calls.
	 */
	private static Log log = LogFactory.getLog(DataProviderImpl.class);
	private String url = null;
	private Properties connectionProps = null;
	private DBGMLQueryBuilder queryBuilder = null;

	/**
	 * Constructs a Data Provider implementation
	 * 
	 * @param url
	 *                   JDBC URL for connecting to the Database
	 */
	public DataProviderImpl(String url, String user, String password, Properties connectionProps) {
		this.queryBuilder = new DBGMLQueryBuilder();
		this.url = url;
		this.connectionProps = connectionProps;
		// sets driver specific parameter required to connect to the Database
		if (user != null) {
			// When a user is given, user and password go into the caller's Properties object
			// itself, and a null one is replaced by a fresh Properties.
			if (this.connectionProps == null)
				this.connectionProps = new Properties();
			// Properties rejects null values, so the password is only put when it is given.
			this.connectionProps.put("user", user);
			if (password != null)
				this.connectionProps.put("password", password);
		}

	}

	/*
	 * @see com.zalberio.dp.DataProvider#dispose()
	 */
	@Override
	public void dispose() throws Exception {

	}

	/*
	 * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
	 */
	@Override
	public TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception {

		Connection connection = null;
		TableInfo info = null;
		try {
			// TableInfoImpl gets the connection only while it is being built; it is closed before
			// the info is returned.
			connection = this.getConnection();
			info = new TableInfoImpl((DBGMLTableDescHelper) tableDescHelper, connection);
		} finally {
			// Close failures are swallowed so they cannot replace the result or an exception
			// already in flight.
			try {
				if (connection != null)
					connection.close();
			} catch (Exception e) {
			}
		}
		return info;
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	@Override
	public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String column, QueryParams queryParams) throws Exception {

		FeatureSet fs = null;
		try {
			String[] columnNames = { column };
			// This changes the caller's QueryParams; only column values are needed for statistics,
			// so geometry is not fetched.
			queryParams.setGeometry(false);
			// Passing the table's own coordsys makes source and destination of the transform the
			// same.
			fs = this.queryAll(tableDescHelper, columnNames, tableDescHelper.getCoordSys(), queryParams);
			return new ColumnStatisticsImpl(fs, column);
		} finally {
			// ColumnStatisticsImpl must read everything it needs in its constructor, because the
			// feature set is disposed here.
			try {
				if (fs != null)
					fs.dispose();
			} catch (Exception e2) {
			}
		}

	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, QueryParams queryParams) throws Exception {

		// builds queries
		String spatialquery = this.queryBuilder.queryAll((DBGMLTableDescHelper) tableDescHelper, columnNames, queryParams);
		// executes query
		Connection connection = this.getConnection();

		// Connection, statement and result set stay open after return; the connection and result
		// set are handed to FeatureSetImpl, so the caller must dispose the returned set.
		ResultSet resultSet = this.executeQuery(connection, spatialquery);

		// builds feature set wrapping the results
		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, this.buildCoordTransform(tableDescHelper, coordSys));

	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryInRect(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoubleRect, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, DoubleRect inDoubleRect, QueryParams queryParams)
	        throws Exception {

		// builds CoordTranform before doing spatial selection
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);

		// transforms input doubleRect before inserting in query
		DoubleRect doubleRect = this.transformRectangle(inDoubleRect, coordTransform);

		// builds queries
		String spatialquery = this.queryBuilder.queryInRectangle((DBGMLTableDescHelper) tableDescHelper, columnNames, queryParams, doubleRect);
		log.debug("query=" + spatialquery);
		// executes query
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, spatialquery);

		// builds feature set wrapping the results
		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform);
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry,
	 * com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, Geometry geometry, QueryParams queryParams) throws Exception {

		// builds CoordTranform before doing spatial selection
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);

		// Bounds are cloned so the in-place inverse below moves them into the table coordsys
		// without changing the geometry, which the filter still uses. The database query uses the
		// filter's MBR params, and the filter refines the rows it returns.
		DoubleRect bounds = this.extractBounds(geometry);

		// converts bounds rectangle to Geometry Coord Sys
		coordTransform.inverse(bounds);

		// do both MBR query and refines the retrieved features by intersection with the recioun geometry
		FeatureFilter filter = new FeatureFilterImpl(queryParams, geometry);

		// builds queries
		String spatialquery = this.queryBuilder.queryInRectangle((DBGMLTableDescHelper) tableDescHelper, columnNames, filter.getFilterQueryParams(), bounds);
		// executes query
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, spatialquery);

		// builds feature set wrapping the results
		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform, filter);
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double,
	 * com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, DoublePoint inCenter, double radius, Unit unit,
	        QueryParams queryParams) throws Exception {

		// builds CoordTranform before doing spatial selection
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);

		// builds circular region for refining the point search
		DoublePoint center = (DoublePoint) inCenter.clone();
		// The caller's point is cloned and stays in the requested coordsys, like the circle.

		MapJ mapj = new MapJ();
		mapj.setNumericCoordSys(coordSys);
		FeatureFactory ff = mapj.getFeatureFactory();

		// The unit is cast to LinearUnit, so any other Unit throws ClassCastException.
		Feature feature = ff.createCircularRegion(0, center, radius, (LinearUnit) unit, 100, null, null, null, null);
		Geometry geometry = feature.getGeometry();

		// extracts bounding rectangle
		DoubleRect bounds = this.extractBounds(geometry);

		// converts bounds rectangle to the table coord sys
		coordTransform.inverse(bounds);

		// do both MBR query and refines the retrieved features by intersection with the recioun geometry
		FeatureFilter filter = new FeatureFilterImpl(queryParams, geometry);

		// builds queries
		String spatialquery = this.queryBuilder.queryInRectangle((DBGMLTableDescHelper) tableDescHelper, columnNames, filter.getFilterQueryParams(), bounds);
		// executes query
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, spatialquery);

		// builds feature set wrapping the results
		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform, filter);
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint,
	 * com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columnNames, CoordSys destCoordSys, DoublePoint inDoublePoint, CoordSys screenCoordSys,
	        QueryParams queryParams) throws Exception {

		// builds CoordTranform before doing spatial selection
		CoordTransform coordTransform = new CoordTransform(destCoordSys, screenCoordSys);
		// The caller's point is cloned because forward changes it in place; the transform maps
		// destCoordSys to screen coordinates.
		DoublePoint doublePoint = (DoublePoint) inDoublePoint.clone();
		coordTransform.forward(doublePoint);

		// builds a square geometry
		DoubleRect rectBuffer = this.buildPointBuffer(doublePoint);

		// forces search type in a partial one, to evaluates features that intersects point
		queryParams.setSearchType(SearchType.partial);
		// The search type must be set before the filter is built, since its constructor reads it
		// to switch geometry fetching on. The filter copies the rectangle in screen coordinates
		// before the inverse below changes rectBuffer in place.
		FeatureFilter filter = new FeatureFilterImpl(queryParams, rectBuffer, screenCoordSys);

		// do query
		coordTransform.inverse(rectBuffer);
		// queryInRect transforms this rectangle again from destCoordSys into the table coordsys.
		// The cast relies on queryInRect always returning a FeatureSetImpl.
		FeatureSetImpl fs = (FeatureSetImpl) this.queryInRect(tableDescHelper, columnNames, destCoordSys, rectBuffer, filter.getFilterQueryParams());

		// queryInRect builds its set without a filter, so the point filter is attached afterwards.
		fs.setFeatureFilter(filter);

		return fs;
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute,
	 * java.lang.String, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, Attribute attribute, String queryCol, QueryParams queryParams)
	        throws Exception {
		// getTableInfo opens and closes a connection of its own, so this method uses two
		// connections in turn.
		TableInfo tableInfo = this.getTableInfo(tableDescHelper);
		String query = this.queryBuilder.queryByAttribute((DBGMLTableDescHelper) tableDescHelper, tableInfo, columnNames, queryParams, queryCol, attribute);
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, query);

		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform);
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List,
	 * java.util.List, com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List columns, List attNames, List attOperators, List attValues, QueryParams queryParams)
	        throws Exception {
		TableInfo tableInfo = this.getTableInfo(tableDescHelper);
		String query = this.queryBuilder.queryByAttributes((DBGMLTableDescHelper) tableDescHelper, tableInfo, columns, queryParams, attNames, attOperators, attValues);
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, query);

		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform);
	}

	/*
	 * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys,
	 * com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
	 */
	@Override
	public FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys, PrimaryKey[] primaryKey, QueryParams queryParams) throws Exception {

		TableInfo tableInfo = this.getTableInfo(tableDescHelper);

		// The key columns come from the table helper, and the key values from the caller.
		String query = this.queryBuilder.queryByPrimaryKey((DBGMLTableDescHelper) tableDescHelper, tableInfo, columnNames, queryParams, tableDescHelper.getPrimaryKeyColumns(),
		        primaryKey);
		CoordTransform coordTransform = this.buildCoordTransform(tableDescHelper, coordSys);
		Connection connection = this.getConnection();
		ResultSet resultSet = this.executeQuery(connection, query);
		return new FeatureSetImpl((DBGMLTableDescHelper) tableDescHelper, connection, resultSet, coordTransform);

	}

	/**
	 * Creates a connection to the Database
	 * 
	 * @return Connection instance
	 * @throws Exception
	 */
	private Connection getConnection() throws Exception {
		// The query methods pass this connection on to the feature set instead of closing it.
		return ConnectionFactory.getConnection(this.url, this.connectionProps);
	}

	/**
	 * Runs a query on a new statement of the connection. When the query fails, the statement and
	 * the connection are closed before the exception is thrown on.
	 */
	private ResultSet executeQuery(Connection connection, String query) throws Exception {
		Statement st = null;
		try {
			st = connection.createStatement();
			return st.executeQuery(query);
		} catch (Exception e) {
			try {
				if (st != null)
					st.close();
			} catch (Exception e2) {
			}
			try {
				connection.close();
			} catch (Exception e2) {
			}
			throw e;
		}
	}

	/**
	 * Builds a Coordinate transformation for transorm data and screen
	 * 
	 * @param tableDescHelper
	 * @param coordSys
	 * @return CoordTransform
	 * @throws Exception
	 */
	private CoordTransform buildCoordTransform(TableDescHelper tableDescHelper, CoordSys coordSys) throws Exception {
		// Source is the table coordsys and destination the requested one, so forward maps table to
		// requested and inverse maps requested to table.
		return new CoordTransform(tableDescHelper.getCoordSys(), coordSys);
	}

	/**
	 * Extracts the bounding rectangle from a Geometry object.
	 * 
	 * @param geometry
	 * @return DoubleRect
	 * @throws Exception
	 */
	private DoubleRect extractBounds(Geometry geometry) throws Exception {
		// A clone is returned so that in-place transforms by callers leave the geometry's own
		// bounds unchanged.
		return (DoubleRect) geometry.getBounds().clone();
	}

	/**
	 * Builds a region from a point, to search near features
	 * 
	 * @param point
	 * @return DoubleRect
	 * @throws Exception
	 */
	private DoubleRect buildPointBuffer(DoublePoint point) throws Exception {
		// this is the size of the buffer
		DoubleRect buffer = new DoubleRect(point.x - 2.5, point.y - 2.5, point.x + 2.5, point.y + 2.5);
		// Half-width 2.5 gives a 5 x 5 square around the point. For (100, 40) it spans (97.5,
		// 37.5) to (102.5, 42.5); queryAtPoint passes screen coordinates.
		return buffer;
	}

	private void testTableInfo(DBGMLTableDescHelper tableDescHelper) throws Exception {

		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		String name = "";

		String sql = tableDescHelper.getQuery();

		try {
			con = this.getConnection();
			st = con.createStatement();

			log.debug("sql : " + sql);
			rs = st.executeQuery(sql);

			ResultSetMetaData meta = rs.getMetaData();
			int nbrColumn = meta.getColumnCount();
			for (int i = 1; i <= nbrColumn; i++) {
				log.debug(meta.getColumnName(i));
				if (meta.getColumnType(i) == Types.NUMERIC)
					log.debug("    " + meta.getColumnTypeName(i) + "(" + meta.getPrecision(i) + "," + meta.getScale(i) + ")" + "[" + meta.getColumnType(i) + "]");
				else
					log.debug("    " + meta.getColumnTypeName(i) + "[" + meta.getColumnType(i) + "]");

			}
		} catch (Exception ee) {
			log.error(ee);
		} finally {
			try {
				if (con != null)
					con.close();
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
			} catch (Exception ex1) {
			}
		}
	}

	/**
	 * Transforms the rectangle given in input from requested coordsys to the Layer coordsys
	 * 
	 * @param rect
	 * @param coordTransform
	 * @return DoubleRect
	 */
	private DoubleRect transformRectangle(DoubleRect rect, CoordTransform coordTransform) {
		CoordSys src = coordTransform.getSrcCoordSys();
		CoordSys dest = coordTransform.getDestCoordSys();
		// Here src is the table coordsys and dest the requested one. Each corner goes dest to
		// long/lat through the first inverse, then long/lat to src through the second.
		CoordTransform longLatToScreen = new CoordTransform(CoordSys.longLatDatumless, dest);
		CoordTransform srcToLongLat = new CoordTransform(src, CoordSys.longLatDatumless);

		// Create a new DoubleRect
		DoubleRect newRect = new DoubleRect();
		// Initialize its range. Similar to newRect = new DoubleRect(xMax,
		// xMin, yMax, yMin)
		newRect.initBounds();

		// Only the clone is read, so the caller's rectangle is left untouched.
		DoubleRect dRect = (DoubleRect) rect.clone();
		// Lower Left
		DoublePoint dp = new DoublePoint(dRect.xmin, dRect.ymin);
		longLatToScreen.inverse(dp);
		srcToLongLat.inverse(dp);
		newRect.merge(dp);

		// Upper Left
		dp = new DoublePoint(dRect.xmin, dRect.ymax);
		longLatToScreen.inverse(dp);
		srcToLongLat.inverse(dp);
		newRect.merge(dp);

		// Upper Right
		dp = new DoublePoint(dRect.xmax, dRect.ymax);
		longLatToScreen.inverse(dp);
		srcToLongLat.inverse(dp);
		newRect.merge(dp);

		// Lower Right
		dp = new DoublePoint(dRect.xmax, dRect.ymin);
		longLatToScreen.inverse(dp);
		srcToLongLat.inverse(dp);
		newRect.merge(dp);

		return newRect;
	}
}
