package com.obbelio.map.dp.point;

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
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * Proxies another DataProvider so that its features come back as points. The wrapped provider and
 * table come from the PointTableDescHelper passed to each call. Every result set is wrapped in a
 * PointFeatureSetImpl that carries that helper's rendition.
 */
public class PointDataProvider implements DataProvider {
  // constructor
  public PointDataProvider() {

  }

  /**
   * Table info comes unchanged from the wrapped table, so its columns and coordinate system are
   * those of the source.
   */
  public TableInfo getTableInfo(TableDescHelper tdh) throws Exception {
    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    TableInfo ti;

    ti = dp.getTableInfo(sourceTableDescHelper);
    return ti;

  }

  /**
   * PointFeatureImpl builds each point from the geometry's label point, so label points are
   * requested whenever geometry is. This changes the caller's QueryParams object. When geometry is
   * not requested, the object is left as is.
   */
  void prepareQuery(QueryParams query_params) {
    if (query_params.getGeometry()) {
      query_params.setLabelPoint(true);
    }
  }

  FeatureSet wrapFeatureSet(FeatureSet featureSet, QueryParams query_params, Rendition rend) {
    return new PointFeatureSetImpl(featureSet, query_params, rend);
  }

  /** Return the data provider that is proxied by this one */
  DataProvider getSourceDataProvider(TableDescHelper tdh) throws Exception {
    // tdh must be a PointTableDescHelper; any other type fails here with a ClassCastException. The
    // provider is located afresh on every call and nothing is cached.
    PointTableDescHelper pldh = (PointTableDescHelper)tdh;
    DataProviderHelper dph = pldh.getDataProviderHelper();

    // Locate data provider from data provider helper
    LayerXMLHandlerFactory.getLayerXMLHandler(dph);
    LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
    return dpr.locateDataProvider(null);
  }

  /** Return the table desc helper from the proxied data provider */
  TableDescHelper getSourceTableDescHelper(TableDescHelper tdh) throws Exception {
    PointTableDescHelper pldh = (PointTableDescHelper)tdh;
    return pldh.getTableDescHelper();
  }


  /**
	 * Get all Features in a given coordinate system.  If a null coordsys
	 * it will be returned in the source tables coordinate system.
	 * @param tdh describes the table which fetchs will be done on.
	 * @param columnNames columns to fetch.  Generally, all the column
	 * names are necessary (use getTableInfo()), but may not
	 * be if, for example only a column of the primary key is needed.
	 * @param cs coordinate system to put the features into.
	 * @param query_params describes what data will be fetched and returned. For example
	 * it describes whether to get the Geometry or not, if raw rendition data should be
	 * returned etc.
	 * @return a FeatureSet, which contains Features from the table.
	 */
  public FeatureSet queryAll(TableDescHelper tdh, String[] columnNames, CoordSys cs, QueryParams query_params) throws Exception {

    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);

    // Must run before the source query is issued so the returned geometries already carry label
    // points.
    prepareQuery(query_params);
    FeatureSet fs = dp.queryAll(sourceTableDescHelper, columnNames, cs, query_params);
    // Features are converted one at a time as they are read. The rendition comes from the point
    // helper, not from the source table.
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

		/**
	 * return ColumnStatistics for a given column on a table.
	 */
  public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String columnName, QueryParams query_params) throws Exception {

    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    // Statistics pass straight through, with no label-point preparation and no wrapping, since no
    // features are returned.
    return dp.queryForColumnStatistics( sourceTableDescHelper, columnName, query_params);
  }

  /**
	 * Get all Features in a radius around a DoublePoint.
	 *
	 */
  public FeatureSet queryInRadius(TableDescHelper tdh,
			       String[] columnNames,
			       CoordSys coordSys,
			       DoublePoint center,
			       double radius,
			       Unit unit,
			       QueryParams query_params) throws Exception {
    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryInRadius(sourceTableDescHelper, columnNames, coordSys, center, radius, unit, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

  /**
	 * Get all Features in a Rectangle.
	 *
	 */
  public FeatureSet queryInRect(TableDescHelper tdh,
			     String[] columnNames,
			     CoordSys coordSys,
			     DoubleRect rect,
			     QueryParams query_params) throws Exception {
    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryInRect(sourceTableDescHelper, columnNames, coordSys, rect, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

  /**
	 * Get the Features that are at a DoublePoint.
	 */
  public FeatureSet queryAtPoint(TableDescHelper tdh,
			      String[] columnNames,
			      CoordSys coordSys,
			      DoublePoint point,
			      CoordSys pointCoordSys,
			      QueryParams query_params) throws Exception {
    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryAtPoint(sourceTableDescHelper, columnNames, coordSys, point, pointCoordSys, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

  /**
	 * Get the Features using the primary key.
	 */
  public FeatureSet queryByPrimaryKey(TableDescHelper tdh,
  				     String[] columnNames,
				     CoordSys coordSys,
				     PrimaryKey[] key,
				     QueryParams query_params) throws Exception {

    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryByPrimaryKey(sourceTableDescHelper, columnNames, coordSys, key, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

  /**
	 * Get the Features that are in a Region.
	 */
  public FeatureSet queryInRegion(TableDescHelper tdh,
			       String[] columnNames,
			       CoordSys coordSys,
			       Geometry region,
			       QueryParams query_params) throws Exception {

    DataProvider dp = getSourceDataProvider(tdh);
    TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryInRegion(sourceTableDescHelper, columnNames, coordSys, region, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
  }

  /**
	 * Get the Features matching an attribute with the given operator.
	 */
	 public FeatureSet queryByAttribute(TableDescHelper tdh, String[] columnNames,
																CoordSys coordSys, Attribute attribute, String operator,
																QueryParams query_params) throws Exception {
		 DataProvider dp = getSourceDataProvider(tdh);
		 TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(query_params);
    FeatureSet fs = dp.queryByAttribute(sourceTableDescHelper, columnNames, coordSys, attribute, operator, query_params);
    return wrapFeatureSet(fs, query_params, ((PointTableDescHelper)tdh).getRendition());
	 }

	 /**
	  * Nothing to release here: the source provider is located per call and is not held.
	  */
	 public void dispose() throws Exception {}

	 public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys outputCS, List columns, List ops,
																			 List rightHandSides, List between2s, QueryParams queryParams)
		 throws Exception {
		 DataProvider dp = getSourceDataProvider(tdh);
		 TableDescHelper sourceTableDescHelper = getSourceTableDescHelper(tdh);
    prepareQuery(queryParams);
		 FeatureSet fs = dp.queryByAttributes(sourceTableDescHelper, outputCS,
																					columns, ops,
																					rightHandSides, between2s,
																					queryParams);
		 return wrapFeatureSet(fs, queryParams, ((PointTableDescHelper)tdh).getRendition());
	 }

}
