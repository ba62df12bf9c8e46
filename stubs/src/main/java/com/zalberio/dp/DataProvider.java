/* Stand-in for the mapping engine: the data provider interface, through which a layer reads its features. */
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.unit.Unit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;

public interface DataProvider {

    void dispose() throws Exception;

    TableInfo getTableInfo(TableDescHelper tableDescHelper) throws Exception;

    FeatureSet queryAll(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            QueryParams queryParams) throws Exception;

    FeatureSet queryInRect(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            DoubleRect rect, QueryParams queryParams) throws Exception;

    /** The features at point, given in coordSys; screenCoordSys is the map's view in pixels, for a tolerance on screen. */
    FeatureSet queryAtPoint(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            DoublePoint point, CoordSys screenCoordSys, QueryParams queryParams) throws Exception;

    FeatureSet queryByAttribute(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            Attribute attribute, String columnName, QueryParams queryParams) throws Exception;

    FeatureSet queryByAttributes(TableDescHelper tableDescHelper, CoordSys coordSys, List columnNames,
            List searchColumns, List operators, List tuples, QueryParams queryParams) throws Exception;

    FeatureSet queryByPrimaryKey(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            PrimaryKey[] primaryKeys, QueryParams queryParams) throws Exception;

    FeatureSet queryInRadius(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            DoublePoint center, double radius, Unit unit, QueryParams queryParams) throws Exception;

    FeatureSet queryInRegion(TableDescHelper tableDescHelper, String[] columnNames, CoordSys coordSys,
            Geometry region, QueryParams queryParams) throws Exception;

    ColumnStatistics queryForColumnStatistics(TableDescHelper tableDescHelper, String columnName,
            QueryParams queryParams) throws Exception;
}
