/* Stand-in for the mapping engine: names an in-memory annotation table. */
package com.zalberio.dp.annotation;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public class AnnotationTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;

    public AnnotationTableDescHelper() {
        this("annotation");
    }

    public AnnotationTableDescHelper(String tableName) {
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
