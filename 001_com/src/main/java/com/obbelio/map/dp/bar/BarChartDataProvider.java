/*
 * A data provider that draws bar charts from another provider's data: each feature-set query is
 * forwarded to a source provider resolved from the bar-chart table description, then the result is
 * wrapped as a BarChartFeatureSetImpl. Every feature-set query widens the requested columns and
 * flags through prepareQuery, runs the same query on the source with the inner table description,
 * and hands the result and the same QueryParams to wrapFeatureSet. When the description asks for
 * normalization, wrapFeatureSet first fetches one column maximum per chart column from the source.
 * getTableInfo and queryForColumnStatistics forward to the source without wrapping.
 */
package com.obbelio.map.dp.bar;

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
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BarChartDataProvider implements DataProvider {

    private static Log log = LogFactory.getLog(BarChartDataProvider.class);

    /**
     * Table metadata comes straight from the source table and is not changed for the chart.
     */
    public TableInfo getTableInfo(TableDescHelper desc) throws Exception {
        return getSourceDataProvider(desc).getTableInfo(getSourceTableDescHelper(desc));
    }

    /**
     * Returns fs unchanged when neither geometry nor rendition was requested, because only drawn
     * output needs chart data. desc must be a BarChartTableDescHelper, or the cast throws
     * ClassCastException.
     */
    FeatureSet wrapFeatureSet(TableDescHelper desc, FeatureSet fs, QueryParams queryParams)
            throws Exception {
        
        if( !queryParams.getGeometry() && !queryParams.getRendition() )
            return fs;

        BarChartTableDescHelper barDesc = (BarChartTableDescHelper) desc;
        List columns = barDesc.getColumnList();

        // maxes[i] lines up with the i-th entry of getColumnList, so the wrapper can pair each
        // column with its maximum; for example, chart columns [A, B] with source maxima 40 and 10
        // give {40.0, 10.0}.
        if (barDesc.getNormalized()) {
            double[] maxes = new double[columns.size()];
            int i = 0;
            Iterator it = columns.iterator();
            // The statistics query asks only for values: no geometry, rendition, labels, primary
            // key or raster, with an mbr search.
            QueryParams statsQp = new QueryParams();
            statsQp.setGeometry(false);
            statsQp.setLabelPoint(false);
            statsQp.setLabelRendition(false);
            statsQp.setPrimaryKey(false);
            statsQp.setRaster(false);
            statsQp.setRendition(false);
            statsQp.setSearchType(SearchType.mbr);

            while (it.hasNext()) {
                // Each column costs a separate statistics query on the source, made through this
                // class's own queryForColumnStatistics.
                maxes[i] = queryForColumnStatistics(desc, it.next().toString(),
                        statsQp).getMax().getDouble();
                i++;
            }

            return new BarChartFeatureSetImpl(fs, (BarChartTableDescHelper)desc, maxes);
        } else
            return new BarChartFeatureSetImpl(fs, (BarChartTableDescHelper)desc);
    }

    /**
     * make sure the geometry and the value columns required for the chart
     * are found in the query result
     */
    String[] prepareQuery(TableDescHelper desc, String[] columns,
            QueryParams pqp) {
        // Queries that ask for neither geometry nor rendition get the caller's columns back as
        // they are.
        if ( !pqp.getGeometry() && !pqp.getRendition() )
            return columns;

        // These flags are set on the caller's QueryParams object, so the source query returns
        // shapes and styling, and the later wrapFeatureSet call with the same object always wraps.
        pqp.setGeometry(true);
        pqp.setRendition(true);
        // A null columns array counts as empty, so the result is then just the chart columns.
        // Caller order is kept and missing chart columns are appended without duplicates: {A, X}
        // with chart columns [A, B] gives {A, X, B}.
        List newColumns = new LinkedList<String>(Arrays.asList(columns != null ? columns : new String[0]));
        List required = ((BarChartTableDescHelper)desc).getColumnList();
        for (Iterator i = required.iterator(); i.hasNext();) {
            Object o = i.next();
            if (!newColumns.contains(o)) {
                newColumns.add(o);
            }
        }
        columns =
                (String[])newColumns.toArray(new String[newColumns.
                size()]);

        return columns;
    }

    /**
     * A new LocalDataProviderRef is built and the source provider located on every call; nothing
     * is cached between queries.
     */
    DataProvider getSourceDataProvider(TableDescHelper tableDesc)
            throws Exception {
        BarChartTableDescHelper desc = (BarChartTableDescHelper) tableDesc;
        DataProviderHelper h = desc.getDataProviderHelper();
        LayerXMLHandlerFactory.getLayerXMLHandler(h);
        return new LocalDataProviderRef(h).locateDataProvider(null);
    }

    TableDescHelper getSourceTableDescHelper(TableDescHelper tableDesc)
            throws Exception {
        // The bar-chart description carries the source table's own description, which is what the
        // source provider receives.
        BarChartTableDescHelper desc = (BarChartTableDescHelper) tableDesc;
        return desc.getTableDescHelper();
    }

    public FeatureSet queryAll(TableDescHelper td, String[] columns,
            CoordSys coordSys, QueryParams pqp) throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // prepareQuery must run before the source query so the widened columns and flags reach it.
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryAll(desc, columns, coordSys, pqp), pqp);
    }

    /**
     * Passes through to the source unwrapped; wrapFeatureSet also calls this for normalization
     * maxima.
     */
    public ColumnStatistics queryForColumnStatistics(TableDescHelper tableDesc,
            String columnName, QueryParams p) throws Exception {
        DataProvider dp = getSourceDataProvider(tableDesc);
        TableDescHelper desc = getSourceTableDescHelper(tableDesc);
        return dp.queryForColumnStatistics(desc, columnName, p);
    }

    public FeatureSet queryInRadius(TableDescHelper td, String[] columns,
            CoordSys coordSys, DoublePoint doublePoint, double radius, Unit unit,
            QueryParams pqp) throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // The point, radius and unit pass to the source unchanged; only columns and flags are
        // adjusted.
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryInRadius(desc, columns, coordSys,
                doublePoint, radius, unit, pqp), pqp);
    }

    public FeatureSet queryInRect(TableDescHelper td, String[] columns,
            CoordSys coordSys, DoubleRect doubleRect, QueryParams pqp)
            throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // The rectangle is passed through as given.
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryInRect(desc, columns, coordSys,
                doubleRect, pqp), pqp);

    }

    public FeatureSet queryAtPoint(TableDescHelper td, String[] columns,
            CoordSys coordSys, DoublePoint doublePoint, CoordSys queryPointCoordSys,
            QueryParams pqp) throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // Both coordinate systems pass through, so any conversion of the query point is up to the
        // source provider.
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryAtPoint(desc, columns, coordSys,
                doublePoint, queryPointCoordSys, pqp), pqp);
    }

    public FeatureSet queryByPrimaryKey(TableDescHelper td, String[] columns,
            CoordSys coordSys, PrimaryKey[] primaryKeys, QueryParams pqp)
            throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // Only the features named by primaryKeys come back, still wrapped as chart features.
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryByPrimaryKey(desc, columns, coordSys,
                primaryKeys, pqp), pqp);
    }

    public FeatureSet queryInRegion(TableDescHelper td, String[] columns,
            CoordSys coordSys, Geometry geometry, QueryParams pqp)
            throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryInRegion(desc, columns, coordSys,
                geometry, pqp), pqp);
    }

    public FeatureSet queryByAttribute(TableDescHelper td, String[] columns,
            CoordSys coordSys, Attribute attribute, String attributeName,
            QueryParams pqp) throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        columns = prepareQuery(td, columns, pqp);
        return wrapFeatureSet(td, dp.queryByAttribute(desc, columns, coordSys,
                attribute, attributeName, pqp), pqp);
    }

    /**
     * Nothing is held open here; source providers are located per call, so there is nothing to
     * release.
     */
    public void dispose() throws Exception {
    }

    public FeatureSet queryByAttributes(TableDescHelper td, CoordSys coordSys,
            List columns, List attNames, List attOperators, List attValues,
            QueryParams pqp) throws Exception {
        DataProvider dp = getSourceDataProvider(td);
        TableDescHelper desc = getSourceTableDescHelper(td);
        // The column list is turned into an array for prepareQuery and back into an ArrayList,
        // because this source method takes columns as a List.
        columns = new ArrayList<String> (Arrays.asList(prepareQuery(td, (String[])columns.toArray(new String[columns.
                size()]), pqp)));
        // The attribute name, operator and value lists go to the source untouched.
        return wrapFeatureSet(td, dp.queryByAttributes(desc, coordSys, columns,
                attNames, attOperators, attValues, pqp), pqp);
    }

}
