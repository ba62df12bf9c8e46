/* Stand-in for the mapping engine: describes a WMS raster layer by its name and coordinate system. The server's
   layers, styles and image format are taken but not kept, since this stand-in fetches no images. */
package com.zalberio.dp.wms;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;
import java.util.List;

public class WMSRasterTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;
    private final CoordSys coordSys;

    public WMSRasterTableDescHelper(String tableName, List layers, List styles, CoordSys coordSys, String format) {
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
