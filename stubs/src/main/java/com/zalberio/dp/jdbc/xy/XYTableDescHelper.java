/* Stand-in for the mapping engine: a table or query whose points are read from x and y columns; without them,
   the columns are looked up in the database's catalog. */
package com.zalberio.dp.jdbc.xy;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.jdbc.DBTableDescHelper;

public class XYTableDescHelper extends DBTableDescHelper {

    public XYTableDescHelper(XYTableDescHelper other) {
        super(other);
    }

    public XYTableDescHelper(String tableName, String owner, boolean useQuotes, String xColumn, String yColumn,
            String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
            RenditionType labelRenditionType, String[] idColumns, CoordSys coordSys) {
        super(tableName, owner, useQuotes, null, idColumns, null, xColumn, yColumn, renditionColumn, renditionType,
                labelRenditionColumn, labelRenditionType, coordSys);
    }

    public XYTableDescHelper(String query, String[] idColumns, String xColumn, String yColumn,
            String renditionColumn, RenditionType renditionType, String labelRenditionColumn,
            RenditionType labelRenditionType, CoordSys coordSys) {
        super(null, null, false, query, idColumns, null, xColumn, yColumn, renditionColumn, renditionType,
                labelRenditionColumn, labelRenditionType, coordSys);
    }

    public XYTableDescHelper(String tableName, String owner, boolean useQuotes) {
        super(tableName, owner, useQuotes, null, null, null, null, null, null, RenditionType.determine, null,
                RenditionType.none, null);
    }

    public DBTableDescHelper getCopy() {
        return new XYTableDescHelper(this);
    }
}
