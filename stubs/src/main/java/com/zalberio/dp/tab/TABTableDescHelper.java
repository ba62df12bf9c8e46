/* Stand-in for the mapping engine: names a TAB table (its file name) in the folder of its TABDataProviderHelper. */
package com.zalberio.dp.tab;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public class TABTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;

    public TABTableDescHelper(String tableName) {
        this.tableName = tableName;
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
        return null;
    }

    public String[] getPrimaryKeyColumns() {
        return null;
    }
}
