/* Stand-in for the mapping engine: the base of a table description; subclasses give its values (by
   default a named table in no given coordinate system, with no spatial, rendition or key columns). */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public abstract class TableDescHelperImpl implements TableDescHelper, Serializable {

    private String tableName;
    private CoordSys coordSys;

    protected TableDescHelperImpl() {
    }

    protected TableDescHelperImpl(String tableName) {
        this(tableName, null);
    }

    protected TableDescHelperImpl(String tableName, CoordSys coordSys) {
        this.tableName = tableName;
        this.coordSys = coordSys;
    }

    public String getTableName() {
        return tableName;
    }

    public String getSpatialColumn() {
        return null;
    }

    public String getRenditionColumn() {
        return null;
    }

    public RenditionType getRenditionType() {
        return RenditionType.none;
    }

    public String getLabelRenditionColumn() {
        return null;
    }

    public RenditionType getLabelRenditionColumnType() {
        return RenditionType.none;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public String[] getPrimaryKeyColumns() {
        return null;
    }
}
