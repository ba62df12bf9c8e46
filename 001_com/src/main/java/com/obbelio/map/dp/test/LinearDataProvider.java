/*
 * Forwards table-info, column-statistics and spatial, key and attribute queries to another data
 * provider: each call casts the incoming descriptor to LinearTableDescHelper, builds the source
 * provider from its DataProviderHelper, and passes the wrapped TableDescHelper on with the
 * caller's remaining arguments unchanged. No state is kept between calls, so the source provider
 * is located again for every request. Disposal does nothing and the multi-attribute query returns
 * null without reaching the source.
 */
package com.obbelio.map.dp.test;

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

public class LinearDataProvider implements DataProvider{

    public TableInfo getTableInfo(TableDescHelper tdh) throws Exception
	{
		return getSourceDataProvider(tdh).getTableInfo(getSourceTableDescHelper(tdh));
	}

    /**
     * Throws ClassCastException for any descriptor that is not a LinearTableDescHelper, so every
     * delegating method requires the wrapper type.
     */
    DataProvider getSourceDataProvider(TableDescHelper tdh) throws Exception
	{
		LinearTableDescHelper ltdh = (LinearTableDescHelper)tdh;
		DataProviderHelper dph = ltdh.getDataProviderHelper();
		// The returned handler is discarded; only the call itself is made before the provider is
		// located.
		LayerXMLHandlerFactory.getLayerXMLHandler(dph);
		LocalDataProviderRef ldpr = new LocalDataProviderRef(dph);
		// A fresh reference is built on each call, so nothing is cached across queries.
		return ldpr.locateDataProvider(null);
	}

    /**
     * Unwraps the inner descriptor that the source provider understands; the same cast rule as
     * above applies.
     */
    TableDescHelper getSourceTableDescHelper(TableDescHelper tdh) throws Exception
	{
		LinearTableDescHelper ltdh = (LinearTableDescHelper)tdh;
		return ltdh.getTableDescHelper();
    }

    /**
     * Field names, coordinate system and params reach the source untouched; only the descriptor is
     * swapped.
     */
    public FeatureSet queryAll(TableDescHelper tdh, String[] strs, CoordSys cs, QueryParams qp) throws Exception
	{
		final DataProvider dp =  getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dp.queryAll(stdh, strs, cs, qp);
	}

	
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tdh, String str, QueryParams qp) throws Exception
	{
		final DataProvider dp =  getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dp.queryForColumnStatistics(stdh, str, qp);
	}

    /**
     * The provider variable is named dpac because the parameter dp already holds the search centre
     * point.
     */
    public FeatureSet queryInRadius(TableDescHelper tdh, String[] str, CoordSys cs, DoublePoint dp, double d, Unit u, QueryParams qp) throws Exception
	{
		final DataProvider dpac = getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryInRadius(stdh, str, cs, dp, d, u, qp);
	}

    public FeatureSet queryInRect(TableDescHelper tdh, String[] str, CoordSys cs, DoubleRect dr, QueryParams qp) throws Exception
	{
		final DataProvider dpac =  getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryInRect(stdh, str, cs, dr, qp);
	}

    /**
     * Both coordinate systems are forwarded in the same order they were received.
     */
    public FeatureSet queryAtPoint(TableDescHelper tdh, String[] str, CoordSys cs, DoublePoint dp, CoordSys cs2, QueryParams qp) throws Exception
	{
		final DataProvider dpac =  getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryAtPoint(stdh, str, cs, dp, cs2, qp);
	}

    
    public FeatureSet queryByPrimaryKey(TableDescHelper tdh, String[] str, CoordSys cs, PrimaryKey[] pk, QueryParams qp) throws Exception
	{
        final DataProvider dpac = getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryByPrimaryKey(stdh, str, cs, pk, qp);
    }

    public FeatureSet queryInRegion(TableDescHelper tdh, String[] str, CoordSys cs, Geometry gy, QueryParams qp) throws Exception
	{
        final DataProvider dpac = getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryInRegion(stdh, str, cs, gy, qp);
    }
    
    public FeatureSet queryByAttribute(TableDescHelper tdh, String[] str, CoordSys cs, Attribute att, String str2, QueryParams qp) throws Exception
	{
        final DataProvider dpac = getSourceDataProvider(tdh);
		final TableDescHelper stdh = getSourceTableDescHelper(tdh);
		return dpac.queryByAttribute(stdh, str, cs, att, str2, qp);
    }

    /**
     * 
     * @see com.zalberio.dp.DataProvider#dispose()
     */
    public void dispose() throws Exception
    {
    }

    /**
     * Not supported; always returns null.
     *
     * @see com.zalberio.dp.DataProvider#queryByAttributes(com.zalberio.dp.TableDescHelper, com.zalberio.coordsys.CoordSys, java.util.List, java.util.List, java.util.List, java.util.List, com.zalberio.dp.QueryParams)
     */
    public FeatureSet queryByAttributes(TableDescHelper tdh, CoordSys cs, List list1, List list2, List list3, List list4, QueryParams qp) throws Exception
    {
        return null;
    }
}
