package com.zalberio.dp.databinding;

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
import com.zalberio.dp.util.BruteForceColumnStatistics;
import com.zalberio.dp.util.ColumnStatisticsWithValues;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A JDBC implementation of DataProvider.
 */
public class JDBCDataProvider implements DataProvider, Serializable {
	private static final Log log = LogFactory.getLog(JDBCDataProvider.class);
	private static final String SPATIAL_QUERY_NOT_VALID_MSG = "Spatial queries are not valid using this data provider.";
	private String m_url;
	private Properties m_connProps;
/**
 * Constructor takes a database URL, a set of connection properties,
 * and a driver class name.  The driver class name is optional; if
 * it is not null, the driver class is loaded.
 * @param url database URL.
 * @param connProps connection properties.
 * @param driverClassName driver class name (optional).
 * @throws Exception if a problem occurs.
 */
public JDBCDataProvider(String url, Properties connProps, String driverClassName) throws Exception {
	m_url = url;
	m_connProps = connProps;
	if (driverClassName != null)
		Class.forName(driverClassName);
}
/**
 * Gets a database connection from the ConnectionFactory.
 * @return JDBC Connection object.
 * @throws Exception if a problem occurs.
 */
Connection getConnection() throws Exception {
	return ConnectionFactory.getConnection(m_url, m_connProps);
}
/**
 * Returns a database connection to the ConnectionFactory.
 * @param conn database connection.
 * @throws Exception if a problem occurs.
 */
void returnConnection(Connection conn) throws Exception {
	ConnectionFactory.putConnection(conn);
}
@Override
public void dispose() throws Exception {
}
/*
 *	Spatial queries are not valid using this data provider 
 */
@Override
public FeatureSet queryInRect(TableDescHelper t, String[] columns, CoordSys coordSys, DoubleRect rect, QueryParams params) throws Exception {
	log.debug("Debug break");
	throw new Exception(SPATIAL_QUERY_NOT_VALID_MSG);
}
/*
 *	Spatial queries are not valid using this data provider 
 */
@Override
public FeatureSet queryInRadius(TableDescHelper t, String[] columns, CoordSys coordSys, DoublePoint point, double radius, Unit unit, QueryParams params) throws Exception {
	throw new Exception(SPATIAL_QUERY_NOT_VALID_MSG);
}
/*
 *	Spatial queries are not valid using this data provider 
 */
@Override
public FeatureSet queryInRegion(TableDescHelper t, String[] columns, CoordSys coordSys, Geometry geom, QueryParams params) throws Exception {
	throw new Exception(SPATIAL_QUERY_NOT_VALID_MSG);
}
/*
 *	Spatial queries are not valid using this data provider 
 */
@Override
public FeatureSet queryAtPoint(TableDescHelper t, String[] columns, CoordSys coordSys, DoublePoint point, CoordSys coordSysBaseFeature, QueryParams params) throws Exception {
	throw new Exception(SPATIAL_QUERY_NOT_VALID_MSG);
}
/**
 * Gets all rows defined by table name or SQL query.
 */
@Override
public FeatureSet queryAll(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, QueryParams params) throws Exception {

	Connection dbconnection = null;
	boolean hasPostgresDriver = false;
	try {
	  dbconnection = getConnection();
      hasPostgresDriver = dbconnection.getMetaData().getDriverName().toLowerCase().contains("postgres");
	} finally {
		if (dbconnection != null)
			returnConnection(dbconnection);
	}
	if (hasPostgresDriver)
		return queryAllPostgres(tableDesc,columns,coordSys,params);
	
	// default behavior		
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	StringBuffer query = new StringBuffer();
	if (t.isQuery()) {
		query.append(t.getQuery());

	} else {
		getSelectClause(query, columns);
		query.append(" FROM ");
		query.append(t.getTableName());
	}
	return getFeatureSet(query.toString(), tableDesc);
}

/**
 * alternative "queryAll" that selects the given columns by quoted name
 * and quotes the table name
 */
public FeatureSet queryAllPostgres(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, QueryParams params) throws Exception {

	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	StringBuffer query = new StringBuffer();
	if (t.isQuery()) {
		query.append(t.getQuery());

	} else {
		Connection dbconnection = null;
		try {
			dbconnection = getConnection();
		    boolean isUseQuotes = 
		    	dbconnection.getMetaData().getDriverName().toLowerCase().contains("postgres");
			String qs = dbconnection.getMetaData().getIdentifierQuoteString().trim();
			if (!t.isUseQuotes() && !isUseQuotes)
				qs = "";
			query = buildQueryString(columns);
			query.append(" FROM ");
			query.append(qs);
			query.append(t.getTableName());
			query.append(qs);
		} finally {
			if (dbconnection != null)
				returnConnection(dbconnection);
		}
	}

	return getFeatureSet(query.toString(), tableDesc);
}

/**
 * Searches for records with the given primary keys.
 */
@Override
public FeatureSet queryByPrimaryKey(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, PrimaryKey[] keys, QueryParams params) throws Exception {
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	if (t.isQuery()) {
		throw new UnsupportedOperationException("queryByPrimaryKey() on a JDBC bind data source defined by a query is not supported.");

	} else {
		StringBuffer query = new StringBuffer();
		getSelectClause(query, columns);
		query.append(" FROM ");
		query.append(t.getTableName());
		query.append(" WHERE ");

		String[] keyColumns = t.getPrimaryKeyColumns();
		List values = new ArrayList();
		for (int i = 0; i < keys.length; i++) {
			if (i > 0)
				query.append(" OR ");

			for (int j = 0; j < keyColumns.length; j++) {
				if (j > 0)
					query.append(" AND ");

				query.append(keyColumns[j]);
				query.append("=?");
				values.add(keys[i].getAttribute(j).get());
			}
		}
		return getFeatureSet(query.toString(), tableDesc, values.toArray());
	}
}
/**
 * Searches records where columnName=attribute.
 */
@Override
public FeatureSet queryByAttribute(TableDescHelper tableDesc, String[] columns, CoordSys coordSys, Attribute attribute, String columnName, QueryParams params) throws Exception
{
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	if (t.isQuery()) {
		throw new UnsupportedOperationException("searchByAttribute() on a JDBC bind data source defined by a query is not supported.");

	} else {
		StringBuffer query = new StringBuffer();
		getSelectClause(query, columns);
		query.append(" FROM ");
		query.append(t.getTableName());
		query.append(" WHERE ");
		query.append(columnName);
		query.append("=?");

		return getFeatureSet(query.toString(), tableDesc, attribute.get());
	}
}
private void getSelectClause(StringBuffer query, String[] columns) {
	query.append("SELECT ");
	for (int i = 0; i < columns.length; i++) {
		if (i > 0)
			query.append(", ");
		query.append(columns[i]);
	}
}
@Override
public FeatureSet queryByAttributes(TableDescHelper t, CoordSys coordSys,
		List attributeName, List attributeValue, List operator, List bool,
		QueryParams params) throws Exception {
	throw new UnsupportedOperationException("queryByAttributes not implemented");
}
/**
 * Executes the given SQL, its parameters set to the values given, and returns a FeatureSet.
 */
private FeatureSet getFeatureSet(String sql, TableDescHelper tableDesc, Object... values) throws Exception {
	JDBCFeatureSet fs = null;
	Connection dbConnect = null;
	try {
		// get a connection from the pool
		dbConnect = getConnection();
		PreparedStatement stmt = dbConnect.prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
			stmt.setObject(i + 1, values[i]);
		ResultSet rs = stmt.executeQuery();
		fs = new JDBCFeatureSet(rs, this, dbConnect, tableDesc);
	} catch (Exception ex) {
		if (dbConnect != null)
			returnConnection(dbConnect);
		throw ex;
	}
	return fs;
}
/**
 * Computes column statistics either via SQL or by brute force, depending on 
 * the column type.
 */
@Override
public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc, String columnName, QueryParams params) throws Exception {
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	ColumnStatistics res = null;
	if (t.isQuery()) {
		throw new UnsupportedOperationException("queryForColumnStatistics() on a JDBC bind data source defined by a query is not supported.");

	} else {
		TableInfo info = getTableInfo(t);
		int colType = info.getColumnType(info.getColumnIndex(columnName));

		// numeric column types (see buildTableInfo)
		if (colType == 9
		|| colType == 6
		|| colType == 5
		|| colType == 4
		|| colType == 3) {

			Connection dbConnect = null;
			Statement stmt = null;
			try {
				dbConnect = getConnection();
				// min, max, count, average and sums - with one query!
				stmt = dbConnect.createStatement();
				ResultSet rs = stmt.executeQuery(
					"SELECT MIN("+columnName+"), MAX("+columnName+"), COUNT("+columnName+"), AVG("+columnName+"), SUM("+columnName+"), SUM("+columnName+" * "+columnName+") FROM " + t.getTableName());			
				rs.next();
				Attribute min = new Attribute(rs.getDouble(1));
				Attribute max = new Attribute(rs.getDouble(2));
				int count = rs.getInt(3);
				double average = rs.getDouble(4);
				double sum = rs.getDouble(5);
				double sumOfSquares = rs.getDouble(6);
				double stdDeviation = Math.sqrt((sumOfSquares - (sum*sum/count)) / (count-1));
				Histogram histo = new Histogram(min, max);
				// get all values and create histogram
				stmt.close();
				stmt = dbConnect.createStatement();
				rs = stmt.executeQuery("SELECT " + columnName + " FROM " + t.getTableName() + " WHERE " + columnName + " IS NOT NULL");

				List values = new ArrayList();
				while (rs.next()) {
					Attribute at = new Attribute(rs.getDouble(1));
					histo.addValue(at);
					values.add(at);
				}
				res = new ColumnStatisticsWithValues(min, max, count, average, stdDeviation, histo, values);
				rs.close();
				rs = null;

			} finally {
				if (stmt != null)
					try { stmt.close(); } catch (Exception e) {}
				if (dbConnect != null)
					returnConnection(dbConnect);
			}

		} else {
			// brute force
			res = new BruteForceColumnStatistics(this, t, columnName);
		}
	}
	return res;
}
@Override
public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception
{
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	TableInfo ti = null;
	Statement stmt = null;
	Connection dbconnection = null;
	try {
		dbconnection = getConnection();
		String colSql = null;
		if (t.isTable()) {
			// prefix with owner if one is given, quoting names where required
	         boolean isUseQuotes = dbconnection.getMetaData().getDriverName().toLowerCase().contains("postgres");
	         String qs = dbconnection.getMetaData().getIdentifierQuoteString().trim();
	         if (!t.isUseQuotes() && !isUseQuotes)
		         qs = "";
	         StringBuffer buf = new StringBuffer();
			 if(t.getOwner() != null) {
				buf.append(qs);
				buf.append(t.getOwner());
				buf.append(qs);
				buf.append(".");
			 }
			buf.append(qs);
			buf.append(t.getTableName());
			buf.append(qs);
			colSql = "SELECT * FROM " + buf.toString()+" where abs(1)=2";
		} else {
			colSql = t.getQuery();
		}
		
 		stmt = dbconnection.createStatement();
   		ResultSet rs = stmt.executeQuery(colSql);
   		ResultSetMetaData meta = rs.getMetaData();
   		
   		// with postgres, requery selecting each column by its quoted name
   		// and read the metadata from that result
   		if (dbconnection.getMetaData().getDriverName().toLowerCase().contains("postgres")) {
              StringBuffer newQueryString = buildQueryString(meta);
   		      Matcher fromMatcher = Pattern.compile("\\sFROM").matcher(colSql.toUpperCase());
   		      int tempFromClause = fromMatcher.find() ? fromMatcher.start() : -1;
   		      newQueryString.append(colSql.substring(tempFromClause));
   		      rs.close();
   		      stmt.close();
  			  stmt = dbconnection.createStatement();
  	   		  rs = stmt.executeQuery(newQueryString.toString());
  	   		  meta = rs.getMetaData();
  	    }

   		ti = buildTableInfo(t, meta);
   		rs.close();
   		rs = null;   
	} catch (Exception ex) {
	    log.debug("Debug break ["+ex.getMessage()+"]");
	    throw ex;
	} finally {
		if (stmt != null)
			try { stmt.close(); } catch (Exception e) {}
		if (dbconnection != null)
			returnConnection(dbconnection);
	}
	return ti;
}

/**
 * Builds a TableInfo object from a ResultSet.
 * Columns of unsupported SQL types are left out.
 */
static TableInfo buildTableInfo(JDBCTableDescHelper t, ResultSetMetaData meta) throws Exception {

		List colNames = new ArrayList();
		List colTypes = new ArrayList();

		for (int i = 0; i < meta.getColumnCount(); i++) {
			colNames.add(meta.getColumnName(i+1));

			switch (meta.getColumnType(i+1)) {
				case java.sql.Types.LONGNVARCHAR:
					colTypes.add(new Integer(7));
					break;
				case java.sql.Types.NCHAR:
					colTypes.add(new Integer(7));
					break;
				case java.sql.Types.NVARCHAR:
					colTypes.add(new Integer(7));
					break;
				case java.sql.Types.BIT:
					colTypes.add(new Integer(1));
					break;
				case java.sql.Types.TINYINT:
					colTypes.add(new Integer(4));
					break;
				case java.sql.Types.BIGINT:
					colTypes.add(new Integer(4));
					break;
				case java.sql.Types.BINARY:
					colTypes.add(new Integer(8));
					break;
				case java.sql.Types.LONGVARCHAR:
					colTypes.add(new Integer(7));
					break;
				case java.sql.Types.CHAR:
				case java.sql.Types.VARCHAR:
					colTypes.add(new Integer(7));
					break;
				case java.sql.Types.NUMERIC:
				case java.sql.Types.DECIMAL:
					colTypes.add(new Integer(9));
					break;
				case java.sql.Types.INTEGER:
					colTypes.add(new Integer(4));
					break;
				case java.sql.Types.SMALLINT:
					if (meta.getColumnTypeName(i+1).equalsIgnoreCase("boolean")) {
						  colTypes.add(new Integer(1));
						  break;
					}
					colTypes.add(new Integer(3));
					break;
				case java.sql.Types.FLOAT:
					colTypes.add(new Integer(5));
					break;
				case java.sql.Types.REAL:
				case java.sql.Types.DOUBLE:
					colTypes.add(new Integer(6));
					break;
				case java.sql.Types.DATE:
				case java.sql.Types.TIME:
				case java.sql.Types.TIMESTAMP:
					colTypes.add(new Integer(8));
					break;
				default:
					colNames.remove(colNames.size()-1);
					break;
			}
		}
		String [] colNamesArr = (String [])colNames.toArray(new String [colNames.size()]);
		int[]    colTypesArr = new int[colTypes.size()];

		Iterator iter = colTypes.iterator();
		int    i = 0;

		while (iter.hasNext()) {
			colTypesArr[i++] = ((Integer)iter.next()).intValue();
		}

		return new TableInfoImpl(t.getTableName(), null, colNamesArr, colTypesArr,
							colNamesArr.length, null, false);
}

/* builds a SELECT clause from the column names found in metaData
 * as a comma separated list of quoted names.
 * @return StringBuffer SELECT clause with comma separated list of column names
 * @param ResultSetMetaData metaData
 */
private StringBuffer buildQueryString(ResultSetMetaData metaData) {
	String[] cols = null;
	try {
		if (metaData.getColumnCount() > 0) {
			cols = new String[metaData.getColumnCount()];
			for (int i = 0; i < metaData.getColumnCount(); i++)
			    cols[i] = new String(metaData.getColumnName(i+1));
		}
	} catch (Exception e) {}
	return buildQueryString(cols);
}

/* builds a SELECT clause from the names in columnNames as a comma separated list
 * Quoted names are used; with no names, * is selected.
 * @return StringBuffer SELECT clause with comma separated list of column names
 * @param String [] columnNames
 */
private StringBuffer buildQueryString(String[] columnNames) {
	StringBuffer queryStringBuf = new StringBuffer().append("SELECT ");
	String separator = " ";	
	String commaSeparator = " ";
	try {
	    if (columnNames != null && columnNames.length > 0) {
		    for (int i = 0; i < columnNames.length; i++) {
		    	queryStringBuf = queryStringBuf.append(commaSeparator);
		    	queryStringBuf = queryStringBuf.append("\"");
		    	queryStringBuf = queryStringBuf.append(columnNames[i]);
		    	queryStringBuf = queryStringBuf.append("\" AS \"");
		    	queryStringBuf = queryStringBuf.append(columnNames[i]);
			    queryStringBuf = queryStringBuf.append("\"");
			    commaSeparator = ",";
		    }
		} else {
		     queryStringBuf.append(" *");		    	
		}
	} catch (Exception e) {}	
	
	return queryStringBuf;
	
}

/**
 * Synthesises a query string from a JDBCTableDescHelper columnNames with
 * correct quotes around column names.
 * @param tableDesc table description with columnNames to use
 * @return String queryString with columnNames as a comma separated list, or null on failure
 * @throws Exception
 */
public String buildQuery(TableDescHelper tableDesc) throws Exception {

	Connection dbconnection = null;
	String queryString = null;
	JDBCTableDescHelper t = (JDBCTableDescHelper)tableDesc;
	try {
		dbconnection = getConnection();
		String colSql = null;
		if (t.isTable()) {
			// quote owner and table name where required
	         boolean isUseQuotes = dbconnection.getMetaData().getDriverName().toLowerCase().contains("postgres");
	         String qs = dbconnection.getMetaData().getIdentifierQuoteString().trim();
	         if (!t.isUseQuotes() && !isUseQuotes)
		         qs = "";
	         StringBuffer buf = new StringBuffer();
			 if(t.getOwner() != null) {
				buf.append(qs);
				buf.append(t.getOwner());
				buf.append(qs);
				buf.append(".");
			 }
			buf.append(qs);
			buf.append(t.getTableName());
			buf.append(qs);
			colSql = "SELECT * FROM " + buf.toString();
		} else {
			colSql = t.getQuery();
		}
 		Statement stmt = dbconnection.createStatement();
   		ResultSet rs = stmt.executeQuery(colSql);
   		ResultSetMetaData meta = rs.getMetaData();
		StringBuffer newQueryString = buildQueryString(meta);
   		rs.close();
   		stmt.close();
   		Matcher fromMatcher = Pattern.compile("\\sFROM").matcher(colSql.toUpperCase());
   		int tempFromClause = fromMatcher.find() ? fromMatcher.start() : -1;
   		newQueryString.append(colSql.substring(tempFromClause));
   		queryString = newQueryString.toString();
	} catch (Exception ex) {
	} finally {
		if (dbconnection != null)
			returnConnection(dbconnection);
	}
	return queryString;
}

}
