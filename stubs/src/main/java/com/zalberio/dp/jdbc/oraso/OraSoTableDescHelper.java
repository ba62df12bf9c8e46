/* Stand-in for the mapping engine: an Oracle Spatial table or query with its geometry column (the dimension is not kept). */
package com.zalberio.dp.jdbc.oraso;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

public class OraSoTableDescHelper extends DBTableDescHelper {

    public OraSoTableDescHelper(String query, String[] idColumns, String spatialColumn, String renditionColumn,
            RenditionType renditionType, String labelRenditionColumn, RenditionType labelRenditionType,
            CoordSys coordSys, int dimension) {
        super(null, null, false, query, idColumns, spatialColumn, null, null, renditionColumn, renditionType,
                labelRenditionColumn, labelRenditionType, coordSys);
    }

    public OraSoTableDescHelper(String tableName, boolean useQuotes, String[] idColumns, String spatialColumn,
            String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
            RenditionType labelRenditionType, CoordSys coordSys, int dimension, String owner) {
        super(tableName, owner, useQuotes, null, idColumns, spatialColumn, null, null, renditionColumn,
                renditionType, labelRenditionColumn, labelRenditionType, coordSys);
    }
}
