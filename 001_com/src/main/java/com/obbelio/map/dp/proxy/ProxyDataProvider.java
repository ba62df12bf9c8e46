/*
 * Forwards data-provider calls for a proxy table to the provider of the table it wraps. Each call
 * expects a ProxyTableDescHelper. The source DataProviderHelper in that helper is used to locate
 * the real provider through a LocalDataProviderRef, and the inner TableDescHelper is taken from
 * the same helper. That descriptor and the caller's remaining arguments then go unchanged to the
 * matching source method. The class has no fields, so each call repeats the lookup and nothing is
 * kept between calls.
 */
package com.obbelio.map.dp.proxy;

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
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

/**
 * Data provider that forwards every query to the data provider of the wrapped source table.
 */

public class ProxyDataProvider implements DataProvider {


	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#getTableInfo(com.zalberio.dp.TableDescHelper)
	 */
	public TableInfo getTableInfo(TableDescHelper inTableDescHelper)
			throws Exception {
		// Returns whatever TableInfo the source provider gives for the inner descriptor, so the
		// proxy reports the wrapped table's description rather than one of its own.
		return getSourceDataProvider(inTableDescHelper).getTableInfo(getSourceTableDescHelper(inTableDescHelper));
	}

	/**
	 * Locates the provider that actually holds the data; the one shared lookup used by
	 * getTableInfo and every forwarding query. The cast throws ClassCastException for any helper
	 * other than a ProxyTableDescHelper. The handler returned by the factory lookup is not kept.
	 * The result comes only from a new LocalDataProviderRef built on the same source helper, so a
	 * fresh reference is made on each call.
	 */
	DataProvider getSourceDataProvider(TableDescHelper inTableDescHelper) throws Exception{
		ProxyTableDescHelper aProxyTableDescHelper  = (ProxyTableDescHelper)inTableDescHelper;
		DataProviderHelper dataProviderHelper = aProxyTableDescHelper.getDataProviderHelper();
		LayerXMLHandlerFactory.getLayerXMLHandler(dataProviderHelper);
		LocalDataProviderRef dpRef = new LocalDataProviderRef(dataProviderHelper);
		return dpRef.locateDataProvider(null);
	}
	
	/**
	 * Makes the same cast as getSourceDataProvider, so a non-proxy helper fails here as well. It
	 * returns the inner descriptor that the proxy helper wraps, and that descriptor is what the
	 * source provider receives in place of the proxy one.
	 */
	TableDescHelper getSourceTableDescHelper(TableDescHelper inTableDescHelper) throws Exception{
		ProxyTableDescHelper aProxyTableDescHelper  = (ProxyTableDescHelper)inTableDescHelper;
		return aProxyTableDescHelper.getTableDescHelper() ;
	}
	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAll(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAll(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			QueryParams inQueryParams) throws Exception {
		// The provider and the descriptor are both taken from the same proxy helper, which keeps
		// the source connection and the source table description paired. Both are resolved again
		// on every call.
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// Column names, output coordinate system and query params pass through untouched, so any
		// column selection, projection or filtering is left to the source provider.
		return proxiedDataProvider.queryAll(proxiedTableDescHelper,inColumnNames,inOutputCoordSys, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryAtPoint(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, com.zalberio.coordsys.CoordSys, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryAtPoint(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inInputCoordSys, DoublePoint inPt,
			CoordSys inOutputCoordSys, QueryParams inQueryParams)
			throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// Input and output coordinate systems and the point are forwarded as given; the proxy does
		// no coordinate conversion of its own.
		return proxiedDataProvider.queryAtPoint(proxiedTableDescHelper,inColumnNames,inInputCoordSys, inPt, inOutputCoordSys, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttribute(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Attribute, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttribute(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			Attribute inAttr, String inColumnName, QueryParams inQueryParams)
			throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// The attribute value and the column it is matched against are forwarded unchanged, so the
		// match is interpreted by the source provider.
		return proxiedDataProvider.queryByAttribute(proxiedTableDescHelper,inColumnNames,inOutputCoordSys, inAttr, inColumnName, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByAttributes(TableDescHelper inTable,
			CoordSys inOutSys, List inColNames, List inDataTypes, List inCompOpts,
			List inCompVals, QueryParams inQueryParams) throws Exception {
		// not forwarded to the source data provider
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryByPrimaryKey(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.PrimaryKey[], com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryByPrimaryKey(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inInputCoordSys,
			PrimaryKey[] inPrimaryKeyArray, QueryParams inQueryParams)
			throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// The primary keys are forwarded as is, so they must already be in the form the source
		// provider expects; no key translation happens here.
		return proxiedDataProvider.queryByPrimaryKey(proxiedTableDescHelper,inColumnNames,inInputCoordSys, inPrimaryKeyArray, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRadius(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoublePoint, double, com.zalberio.unit.Unit, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRadius(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutSys, DoublePoint inCenter,
			double inRadius, Unit inUnit, QueryParams inQueryParams)
			throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// The radius and its unit go on together, leaving the unit handling of inRadius entirely
		// to the source.
		return proxiedDataProvider.queryInRadius(proxiedTableDescHelper,inColumnNames,inOutSys,inCenter, inRadius,inUnit, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRect(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.util.DoubleRect, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRect(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys, DoubleRect inRect,
			QueryParams inQueryParams) throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// The rectangle is forwarded untouched in the caller's terms.
		return proxiedDataProvider.queryInRect(proxiedTableDescHelper,inColumnNames,inOutputCoordSys, inRect, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryInRegion(com.zalberio.dp.TableDescHelper, java.lang.String[], com.zalberio.coordsys.CoordSys, com.zalberio.dp.Geometry, com.zalberio.dp.QueryParams)
	 */
	public FeatureSet queryInRegion(TableDescHelper inTableDescHelper,
			String[] inColumnNames, CoordSys inOutputCoordSys,
			Geometry inGeometry, QueryParams inQueryParams) throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// The region geometry is forwarded untouched in the caller's terms.
		return proxiedDataProvider.queryInRegion(proxiedTableDescHelper,inColumnNames,inOutputCoordSys, inGeometry, inQueryParams);
	}

	/* (non-Javadoc)
	 * @see com.zalberio.dp.DataProvider#queryForColumnStatistics(com.zalberio.dp.TableDescHelper, java.lang.String, com.zalberio.dp.QueryParams)
	 */
	public ColumnStatistics queryForColumnStatistics(
			TableDescHelper inTableDescHelper, String inColumnName,
			QueryParams inQueryParams) throws Exception {
		DataProvider proxiedDataProvider = getSourceDataProvider(inTableDescHelper);
		TableDescHelper proxiedTableDescHelper = getSourceTableDescHelper(inTableDescHelper);
		// Column statistics are computed by the source provider for the inner descriptor; the
		// proxy adds nothing to them.
		return proxiedDataProvider.queryForColumnStatistics(proxiedTableDescHelper,inColumnName, inQueryParams);
	}

	/**
	 * Releases nothing, because the proxy holds no fields and gets its source provider anew on
	 * each call.
	 */
	public void dispose() throws Exception {
	}




}
