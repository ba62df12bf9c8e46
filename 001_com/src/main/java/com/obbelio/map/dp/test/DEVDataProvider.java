/*
 * A test DataProvider that answers getTableInfo, queryAll, queryInRect and
 * queryForColumnStatistics with fixed DEV* objects and throws RuntimeException from the remaining
 * queries. The three-argument constructor stores a JDBC URL and optional user and password
 * properties, then runs testConnection. testConnection opens a connection through
 * ConnectionFactory, runs one query and logs the rows it returns. The stored connection settings
 * are read only by that check; no query method uses them. An Exception from the check is logged,
 * not thrown, so a bad URL or bad credentials do not stop construction.
 */
package com.obbelio.map.dp.test;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.Histogram;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DEVDataProvider implements DataProvider {
	/**
	 * A static logger, shared by all instances; it takes the constructor's connection errors and
	 * the debug output of queries and the test.
	 */
	private static Log log = LogFactory.getLog(DEVDataProvider.class);
	

	/**
	 * The URL handed to ConnectionFactory; it stays null when the no-argument constructor is used.
	 */
	private String url = null;

	/**
	 * Null unless a user is given; when set it holds "user" and, if present, "password", and is
	 * passed as is to ConnectionFactory.
	 */
	private Properties connectionProps = null;

	/**
	 * Leaves both fields null and skips the connection test; the fixed query results do not depend
	 * on them.
	 */
	public DEVDataProvider() {
	}

	/**
	 * Builds the connection properties and tests the connection.
	 */
	public DEVDataProvider(String url, String user, String pwd) {
		// A null pwd is left out of the properties, because Properties rejects null values.
		this.url = url;
		// With no user, no Properties object is made even when pwd is set, so for example (null,
		// "secret") drops the password and passes null properties.
		if( user != null ){
			connectionProps = new Properties();
			connectionProps.setProperty("user",user);
			if( pwd != null )
				connectionProps.setProperty("password",pwd);			
		}
		// Runs only after the fields are set, because testConnection reads url and
		// connectionProps.
		try {
			testConnection();
		} catch (Exception e) {
			log.error(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#dispose()
	 */
	public void dispose() throws Exception {
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
	 */
	public TableInfo getTableInfo(TableDescHelper inTableDescHelper)
			throws Exception {
		// Returns a new DEVTableInfoImpl on every call, whatever descriptor is passed.
		return new DEVTableInfoImpl();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public ColumnStatistics queryForColumnStatistics(
			TableDescHelper inTableDescHelper, String inColumnName,
			QueryParams inQueryParams) throws Exception {

		// Gives the same statistics for any column or params: Attribute 0 and 100, the numbers 2,
		// 50 and 60, and a histogram over the same 0 to 100 span.
		return new DEVColumnStatistics(
			new Attribute(0),new Attribute(100),2,50,60,new Histogram(new Attribute(0),new Attribute(100)));
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAll(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			QueryParams inQueryParams) throws Exception {
		// Returns a new DEVFeatureSetImpl whatever the columns, coordinate system or params.
		return new DEVFeatureSetImpl();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRect(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoubleRect, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRect(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			DoubleRect inDoubleRect, QueryParams inQueryParams)
			throws Exception {
		// The rectangle is only logged at debug level; the result does not depend on it.
		log.debug(this.getClass().getName()+".doubleRect="+inDoubleRect);
		return new DEVFeatureSetImpl();
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRegion(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			Geometry inGeometry, QueryParams inQueryParams) throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryInRegion() : Not implemented.");
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAtPoint(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inInputCoordSys,
			DoublePoint inPt, CoordSys inOutputCoordSys,
			QueryParams inQueryParams) throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryAtPoint() : Not implemented.");
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttribute(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			Attribute inAttr, String inColumnName, QueryParams inQueryParams)
			throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryByAttribute() : Not implemented.");
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttributes(TableDescHelper inTableDescHelper,
			CoordSys inOutputCoordSys, List inNames, List inOperators,
			List inValues, List inConnectorAnds, QueryParams inQueryParams)
			throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryByAttributes() : Not implemented.");
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByPrimaryKey(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inInputCoordSys,
			PrimaryKey[] inPrimaryKeyArray, QueryParams inQueryParams)
			throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryByPrimaryKey() : Not implemented.");
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRadius(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutSys, DoublePoint inCenter,
			double inRadius, Unit inUnit, QueryParams inQueryParams)
			throws Exception {
		//not implemented
		throw new RuntimeException("DEVDataProvider.queryInRadius() : Not implemented.");
	}
	
	/**
	 * getConnection sits outside the try, so a failure to connect propagates to the constructor's
	 * catch. Failures while creating the statement or running the query are logged here instead.
	 */
	private void testConnection() throws Exception{
		Connection con = null;
		con = ConnectionFactory.getConnection(url,connectionProps);
			
		Statement st = null;
		ResultSet rs = null;
		String name = "";
		try {
			st = con.createStatement();
			// Reads only the database's current date, so the check exercises the connection
			// without touching any table.
			String sql = "select getdate() AS today";
			log.debug("sql : " + sql);
			rs = st.executeQuery(sql);
			// Each returned row is only logged at debug level; nothing is returned or stored.
			while (rs.next()) {
				log.debug("Today is "+rs.getString("today"));
					
			}
		} catch (Exception e) {
			log.error(	"", e);

		}  finally {
			// Exceptions thrown by the close calls are caught and dropped, so cleanup never
			// replaces the outcome already logged above.
			try {
				if (con != null)
					con.close();
				if (st != null)
					st.close();
				if (rs != null)
					rs.close();
			} catch (Exception e) {
			}
		}
		
	}
}
