/* Stand-in for the mapping engine: a database table (name, owner, quoting) or query read as a layer, with its
   key, spatial or x/y columns, rendition columns and coordinate system. */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public class DBTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;
    private final String owner;
    private final boolean useQuotes;
    private final String queryString;
    private final String[] primaryKeyColumns;
    private final String spatialColumn;
    private final String xColumn;
    private final String yColumn;
    private final String renditionColumn;
    private final RenditionType renditionType;
    private final String labelRenditionColumn;
    private final RenditionType labelRenditionType;
    private final CoordSys coordSys;

    protected DBTableDescHelper(String tableName, String owner, boolean useQuotes, String queryString,
            String[] primaryKeyColumns, String spatialColumn, String xColumn, String yColumn, String renditionColumn,
            RenditionType renditionType, String labelRenditionColumn, RenditionType labelRenditionType,
            CoordSys coordSys) {
        this.tableName = tableName;
        this.owner = owner;
        this.useQuotes = useQuotes;
        this.queryString = queryString;
        this.primaryKeyColumns = primaryKeyColumns;
        this.spatialColumn = spatialColumn;
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.renditionColumn = renditionColumn;
        this.renditionType = renditionType;
        this.labelRenditionColumn = labelRenditionColumn;
        this.labelRenditionType = labelRenditionType;
        this.coordSys = coordSys;
    }

    protected DBTableDescHelper(DBTableDescHelper other) {
        this(other.tableName, other.owner, other.useQuotes, other.queryString, other.primaryKeyColumns,
                other.spatialColumn, other.xColumn, other.yColumn, other.renditionColumn, other.renditionType,
                other.labelRenditionColumn, other.labelRenditionType, other.coordSys);
    }

    public DBTableDescHelper getCopy() {
        return new DBTableDescHelper(this);
    }

    public boolean isTableLayer() {
        return tableName != null;
    }

    public boolean isQueryLayer() {
        return queryString != null;
    }

    /** A plain description is not an x/y one; x/y layers are described by a subclass that says so. */
    public boolean isXY() {
        return false;
    }

    public String getTableName() {
        return tableName;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isUseQuotes() {
        return useQuotes;
    }

    public String getQueryString() {
        return queryString;
    }

    public String[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public String getXColumn() {
        return xColumn;
    }

    public String getYColumn() {
        return yColumn;
    }

    public String getRenditionColumn() {
        return renditionColumn;
    }

    public RenditionType getRenditionType() {
        return renditionType;
    }

    public String getLabelRenditionColumn() {
        return labelRenditionColumn;
    }

    public RenditionType getLabelRenditionColumnType() {
        return labelRenditionType;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }
}
