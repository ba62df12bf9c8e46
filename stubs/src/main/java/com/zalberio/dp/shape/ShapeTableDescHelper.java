/* Stand-in for the mapping engine: names a shape file, its coordinate system and the character set of its
   attributes. */
package com.zalberio.dp.shape;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public class ShapeTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;
    private final CoordSys coordSys;
    private final String charset;

    public ShapeTableDescHelper(String tableName, CoordSys coordSys, String charset) {
        this.tableName = tableName;
        this.coordSys = coordSys;
        this.charset = charset;
    }

    public String getCharset() {
        return charset;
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
