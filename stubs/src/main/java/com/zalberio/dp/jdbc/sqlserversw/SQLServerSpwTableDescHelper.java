/* Stand-in for the mapping engine: a SQL Server SpatialWare table or query with its geometry column. */
package com.zalberio.dp.jdbc.sqlserversw;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

public class SQLServerSpwTableDescHelper extends DBTableDescHelper {

    public SQLServerSpwTableDescHelper(String query, String[] idColumns, String spatialColumn,
            String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
            RenditionType labelRenditionType, CoordSys coordSys) {
        super(null, null, false, query, idColumns, spatialColumn, null, null, renditionColumn, renditionType,
                labelRenditionColumn, labelRenditionType, coordSys);
    }

    public SQLServerSpwTableDescHelper(String tableName, String owner, boolean useQuotes, String[] idColumns,
            String spatialColumn, String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
            RenditionType labelRenditionType, CoordSys coordSys) {
        super(tableName, owner, useQuotes, null, idColumns, spatialColumn, null, null, renditionColumn,
                renditionType, labelRenditionColumn, labelRenditionType, coordSys);
    }
}
