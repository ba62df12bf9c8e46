/*
 * Lets pie-chart layers be queried by putting themselves in front of another data provider. Each
 * query method gets the source provider and source table descriptor out of the
 * PieChartTableDescHelper, adds the chart's columns to the request, delegates the query and wraps
 * the result. When geometry or rendition is requested, the result becomes a
 * PieChartFeatureSetImpl. Unless the helper is fixed, that wrapper also gets a maximum for each
 * chart column, taken from a direct SQL MAX query for three JDBC helper kinds or from column
 * statistics otherwise. getTableInfo and every query method cast their descriptor to
 * PieChartTableDescHelper.
 */
package com.obbelio.map.dp.pie;

import com.obbelio.map.dp.point.PointTableDescHelper;
import com.obbelio.mapj.LayerXMLHandlerFactory;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.ColumnStatistics;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwDataProviderHelper;
import com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwTableDescHelper;
import com.zalberio.dp.jdbc.xy.XYDataProviderHelper;
import com.zalberio.dp.jdbc.xy.XYTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds no state besides the logger, and each call looks up its source provider anew.
 */
public class PieChartDataProvider implements DataProvider {
	
	private static Log log = LogFactory.getLog(PieChartDataProvider.class);

	public PieChartDataProvider() {
		super();
	}

	/**
	 * Table info comes entirely from the source table; the chart adds no columns of its own here.
	 */
	public TableInfo getTableInfo(TableDescHelper tableDesc) throws Exception {
		TableInfo tableInfo;

		tableInfo = getSourceDataProvider(tableDesc).getTableInfo(
			getSourceTableDescHelper(tableDesc));

		return tableInfo;
	}

	/**
	 * 1 fetch maximum of all columns, if necessary
	 * 2 wrap feature set with PieChartFeatureSetImpl
	 */
	FeatureSet wrapFeatureSet(
		TableDescHelper tableDescHelper, FeatureSet fs, QueryParams queryParams)
		throws Exception {
		// Only requests for geometry or rendition are wrapped. The query methods run prepareQuery
		// first, so if either flag was set, both are now true; attribute-only results pass through
		// unchanged.
		if (queryParams.getGeometry() || queryParams.getRendition()) {

			PieChartTableDescHelper pieChartTableDescHelper = (PieChartTableDescHelper) tableDescHelper;
			List list = pieChartTableDescHelper.getColumnList();
			// Fixed helpers are wrapped without maximums, so no statistics query runs for them.
			if (!pieChartTableDescHelper.isFixed()) {
				// Each maximum lines up with the column list by position: for chart columns [a, b,
				// c] the array has length 3 and maximums[1] holds the maximum of b.
				double[] maximums = new double[list.size()];
				Iterator it = list.iterator();
				// Turns off every payload and uses an mbr search, because only the column
				// statistic is wanted from these params.
				QueryParams params = new QueryParams();
				params.setGeometry(false);
				params.setLabelPoint(false);
				params.setLabelRendition(false);
				params.setPrimaryKey(false);
				params.setRaster(false);
				params.setRendition(false);
				params.setSearchType(SearchType.mbr);
				int i = 0;
				while (it.hasNext()) {
					String col = it.next().toString();
					 // Assumes the wrapped descriptor is a PointTableDescHelper; any other type
					 // throws ClassCastException here.
					 PointTableDescHelper ptdh = (PointTableDescHelper)pieChartTableDescHelper.getTableDescHelper();
					// For these three JDBC helper kinds the maximum is computed by SQL on the
					// helper's own connection; any other helper goes through column statistics.
					if (ptdh.getDataProviderHelper() instanceof com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper ||
						ptdh.getDataProviderHelper() instanceof com.zalberio.dp.jdbc.xy.XYDataProviderHelper ||
						ptdh.getDataProviderHelper() instanceof SQLServerSpwDataProviderHelper
					){
						log.debug("hack for column statistic");
						Connection conn = null;
						try{
							
							String queryString = null;
							if(ptdh.getDataProviderHelper() instanceof com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper ){
								OraSoDataProviderHelper jdbcDPH = (OraSoDataProviderHelper)ptdh.getDataProviderHelper();
								OraSoTableDescHelper jdbcTDH = (OraSoTableDescHelper)ptdh.getTableDescHelper();
								conn = ConnectionFactory.getConnection(jdbcDPH.getUrl(), jdbcDPH.getConnectionProperties());
								queryString = jdbcTDH.getQueryString();
							} else if(ptdh.getDataProviderHelper() instanceof com.zalberio.dp.jdbc.xy.XYDataProviderHelper ){
								XYDataProviderHelper jdbcDPH = (XYDataProviderHelper)ptdh.getDataProviderHelper();
								XYTableDescHelper jdbcTDH = (XYTableDescHelper)ptdh.getTableDescHelper();
								conn = ConnectionFactory.getConnection(jdbcDPH.getUrl(), jdbcDPH.getConnectionProperties());
								queryString = jdbcTDH.getQueryString();
								// a layer named by its table has no query: its rows are the table's
								if (queryString == null)
									queryString = "select * from " + new com.zalberio.dp.jdbc.DBLayerTableInfo(jdbcTDH, conn).getQuotedOwnerTableName();
							} else{
								SQLServerSpwDataProviderHelper jdbcSPH = (SQLServerSpwDataProviderHelper)ptdh.getDataProviderHelper();
								SQLServerSpwTableDescHelper jdbcSDH = (SQLServerSpwTableDescHelper)ptdh.getTableDescHelper();
								conn = ConnectionFactory.getConnection(jdbcSPH.getUrl(), jdbcSPH.getConnectionProperties());
								queryString = jdbcSDH.getQueryString();
							}
							
							// The statement and connection are opened again for each chart column,
							// so n columns cost n round trips.
							Statement st = conn.createStatement();
							try{
								// The source query becomes a derived table: column pop with query
								// "select * from t" gives "select MAX(pop) from (select * from t)
								// a".
								String sql = "select MAX("+col+") from ("+queryString+") a";
								ResultSet rs = st.executeQuery("select MAX("+col+") from ("+queryString+") a");
								log.debug("sql="+sql);
								rs.next();
								// Under JDBC, getDouble returns 0 for SQL NULL, so a column with
								// no values gets a maximum of 0.
								maximums[i] = rs.getDouble(1);
								log.debug("maximum:"+maximums[i]);
								rs.close();
							}finally{
								// Closes the statement before the connection goes back in the
								// outer finally, whether or not the query succeeded.
								st.close();
							}
						} finally{
							// conn is still null if the helper cast or getConnection failed. The
							// connection goes back to ConnectionFactory instead of being closed.
							if (conn != null){
								ConnectionFactory.putConnection(conn);
							}
						}
					} else {
						// Goes through this class's queryForColumnStatistics, which passes the
						// request to the source provider with the all-off params.
						maximums[i] = queryForColumnStatistics(tableDescHelper, col, params).getMax().getDouble();
					} 
					i++;
				}
				return new PieChartFeatureSetImpl(
					fs, (PieChartTableDescHelper) tableDescHelper, maximums);

			} else {
				return new PieChartFeatureSetImpl(
					fs, (PieChartTableDescHelper) tableDescHelper);
			}
		}
		return fs;
	}

	/**
	 * Changes the caller's queryParams so that geometry and rendition are both on, then adds the
	 * chart columns after the requested ones in order, skipping any already present. For example,
	 * [name, a] with chart columns [a, b] gives [name, a, b]. Null columns count as empty here,
	 * but are returned unchanged (possibly null) when neither flag is set.
	 */
	String[] prepareQuery(
		TableDescHelper tableDesc, String[] columns, QueryParams queryParams) {

		if (queryParams.getGeometry() || queryParams.getRendition()) {
			queryParams.setGeometry(true);
			queryParams.setRendition(true);

			List newList =
				new LinkedList(Arrays.asList(columns != null ? columns : new String[0]));
			List columnList = ((PieChartTableDescHelper) tableDesc).getColumnList();
			Iterator it = columnList.iterator();
			while (it.hasNext()) {
				Object o = it.next();
				if (newList.contains(o)) {
					continue;
				}
				newList.add(o);
			}
			return (String[])newList.toArray(new String[newList.size()]);
		} else {
			return columns;
		}
	}

	/**
	 * Finds the source provider through a new LocalDataProviderRef built from the chart helper's
	 * DataProviderHelper, passing null to locateDataProvider.
	 */
	DataProvider getSourceDataProvider(TableDescHelper tableDesc)
		throws Exception {
		PieChartTableDescHelper pieChartTableDescHelper =
			(PieChartTableDescHelper) tableDesc;
		DataProviderHelper dataProviderHelper =
			pieChartTableDescHelper.getDataProviderHelper();
		LayerXMLHandlerFactory.getLayerXMLHandler(dataProviderHelper);

        LocalDataProviderRef dataProviderRef =
			new LocalDataProviderRef(dataProviderHelper);
        return dataProviderRef.locateDataProvider(null);

	}

	/**
	 * The source descriptor is the one nested in the chart helper, and it is what the source
	 * provider receives in every delegated call.
	 */
	TableDescHelper getSourceTableDescHelper(TableDescHelper tableDesc)
		throws Exception {
		PieChartTableDescHelper pieChartTableDescHelper =
			(PieChartTableDescHelper) tableDesc;
		return pieChartTableDescHelper.getTableDescHelper();
	}

	/**
	 * prepareQuery must run before the delegated query. It puts the chart columns into the source
	 * features and sets the flags that wrapFeatureSet checks afterwards.
	 */
	public FeatureSet queryAll(
		TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
		QueryParams queryParams)
		throws Exception {
		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);

		columns = prepareQuery(tableDescHelper, columns, queryParams);

		FeatureSet fs =
			proxiedDataProvider.queryAll(
				proxiedTableDescHelper, columns, coordSys, queryParams);

		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}

	/**
	 * Passes statistics straight through. The columns are not widened and the result is not
	 * wrapped, so the column must exist in the source table.
	 */
	public ColumnStatistics queryForColumnStatistics(
		TableDescHelper tableDescHelper, String column, QueryParams queryParams)
		throws Exception {
		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);

		return proxiedDataProvider.queryForColumnStatistics(
			proxiedTableDescHelper, column, queryParams);
	}

	/**
	 * Follows the same resolve, widen, delegate and wrap sequence as queryAll, passing point,
	 * radius and unit on unchanged.
	 */
	public FeatureSet queryInRadius(
		TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, DoublePoint point,
		double radius, Unit unit, QueryParams queryParams)
		throws Exception {

		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);

		columns = prepareQuery(tableDescHelper, columns, queryParams);

		FeatureSet fs =
			proxiedDataProvider.queryInRadius(
				proxiedTableDescHelper, columns, coordSys, point, radius, unit, queryParams);
		return wrapFeatureSet(tableDescHelper, fs, queryParams);

	}

	/**
	 * Same sequence as queryAll, passing the rectangle in coordSys to the source provider.
	 */
	public FeatureSet queryInRect(
		TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys,
		DoubleRect rect, QueryParams queryParams)
		throws Exception {
		log.trace("BarChartDataProvider.queryInRect");

		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);
		columns = prepareQuery(tableDescHelper, columns, queryParams);

		FeatureSet fs =
			proxiedDataProvider.queryInRect(
				proxiedTableDescHelper, columns, coordSys, rect, queryParams);
		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}
	
	/**
	 * Same sequence in one expression. outputCoordSys is passed through, and the wrapper is
	 * applied to the source result.
	 */
	public FeatureSet queryAtPoint(
		TableDescHelper tableDescHelper,
		String[] columns,
		CoordSys coordSys,
		DoublePoint point,
		CoordSys outputCoordSys,
		QueryParams queryParams)
		throws Exception {
		
		DataProvider proxiedDataProvider = getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(tableDescHelper);
		columns = prepareQuery(tableDescHelper, columns, queryParams);
		return wrapFeatureSet(tableDescHelper, proxiedDataProvider.queryAtPoint(proxiedTableDescHelper,columns, coordSys, point, outputCoordSys, queryParams), queryParams);
	}

	/**
	 * Same sequence as queryAll. The key values are read against the source table, so they must be
	 * its primary keys.
	 */
	public FeatureSet queryByPrimaryKey(
		TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, PrimaryKey[] keyValues,
		QueryParams queryParams)
		throws Exception {

		DataProvider proxiedDataProvider = getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);
		columns = prepareQuery(tableDescHelper, columns, queryParams);

		FeatureSet fs =
			proxiedDataProvider.queryByPrimaryKey(
				proxiedTableDescHelper, columns, coordSys, keyValues, queryParams);
		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}

	/**
	 * Same sequence, passing the region geometry to the source provider unchanged.
	 */
	public FeatureSet queryInRegion(
		TableDescHelper tableDescHelper,
		String[] columns,
		CoordSys coordSys,
		Geometry region,
		QueryParams queryParams)
		throws Exception {

		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);
		columns = prepareQuery(tableDescHelper, columns, queryParams);
		FeatureSet fs =
			proxiedDataProvider.queryInRegion(
				proxiedTableDescHelper, columns, coordSys, region, queryParams);
		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}


	/**
	 * Same sequence, passing the attribute and invOp through unchanged.
	 */
	public FeatureSet queryByAttribute(
		TableDescHelper tableDescHelper, String[] columns, CoordSys coordSys, Attribute att,
		String invOp, QueryParams queryParams)
		throws Exception {

		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);
		columns = prepareQuery(tableDescHelper, columns, queryParams);
		FeatureSet fs =
			proxiedDataProvider.queryByAttribute(
				proxiedTableDescHelper, columns, coordSys, att, invOp, queryParams);
		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}

	/**
	 * Nothing is held between calls: wrapFeatureSet returns its connections before it finishes,
	 * and source providers are looked up per call.
	 */
	public void dispose() throws Exception {
	}

	/**
	 * The only query method whose columns come as a List, so they are converted to an array and
	 * back around prepareQuery.
	 */
	public FeatureSet queryByAttributes(
		TableDescHelper tableDescHelper,
		CoordSys coordSys,
		List columns,
		List attNames,
		List attOps,
		List attValues,
		QueryParams queryParams)
		throws Exception {

		DataProvider proxiedDataProvider =
			getSourceDataProvider(tableDescHelper);
		TableDescHelper proxiedTableDescHelper =
			getSourceTableDescHelper(tableDescHelper);

   		// Builds a new ArrayList from the widened array, so the caller's list is not changed.
   		// Elements must be Strings or toArray throws ArrayStoreException.
   		columns = new ArrayList(Arrays.asList(prepareQuery(tableDescHelper, (String[]) columns.toArray(new String[columns.size()]), queryParams)));

		FeatureSet fs =
			proxiedDataProvider.queryByAttributes(
				proxiedTableDescHelper,
				coordSys,
				columns,
				attNames,
				attOps,
				attValues,
				queryParams);
		// Wrapped like the others, since prepareQuery changed queryParams in place before the
		// delegated call.
		return wrapFeatureSet(tableDescHelper, fs, queryParams);
	}
}
