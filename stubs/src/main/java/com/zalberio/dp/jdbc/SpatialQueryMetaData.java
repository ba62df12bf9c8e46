/* Stand-in for the mapping engine: the columns of a spatial query: spatial data type (1 none, 2 x/y columns,
   3 geometry column), key, raster, rendition and label columns, coordinate system and dimension. */
package com.zalberio.dp.jdbc;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;

import java.io.Serializable;

public class SpatialQueryMetaData implements Serializable {

    private final int spatialDataType;
    private final String xColumn;
    private final String yColumn;
    private final String geometryColumn;
    private final String[] primaryKeyColumns;
    private final String rasterColumn;
    private final String renditionColumn;
    private final RenditionType rendType;
    private final String labelRenditionColumn;
    private final RenditionType labelRendType;
    private final CoordSys coordSys;
    private final int dimension;
    private final String labelPointGeometryColumn;

    public SpatialQueryMetaData(int spatialDataType, String xColumn, String yColumn, String geometryColumn,
            String[] primaryKeyColumns, String rasterColumn, String renditionColumn, RenditionType rendType,
            String labelRenditionColumn, RenditionType labelRendType, CoordSys coordSys, int dimension,
            String labelPointGeometryColumn) {
        this.spatialDataType = spatialDataType;
        this.xColumn = xColumn;
        this.yColumn = yColumn;
        this.geometryColumn = geometryColumn;
        this.primaryKeyColumns = primaryKeyColumns;
        this.rasterColumn = rasterColumn;
        this.renditionColumn = renditionColumn;
        this.rendType = rendType;
        this.labelRenditionColumn = labelRenditionColumn;
        this.labelRendType = labelRendType;
        this.coordSys = coordSys;
        this.dimension = dimension;
        this.labelPointGeometryColumn = labelPointGeometryColumn;
    }

    /** X/Y columns, two dimensions. */
    public SpatialQueryMetaData(String xColumn, String yColumn, String[] primaryKeyColumns, String rasterColumn,
            String renditionColumn, RenditionType rendType, String labelRenditionColumn,
            RenditionType labelRendType, CoordSys coordSys) {
        this(2, xColumn, yColumn, null, primaryKeyColumns, rasterColumn, renditionColumn, rendType,
                labelRenditionColumn, labelRendType, coordSys, 2, null);
    }

    /** A geometry column. */
    public SpatialQueryMetaData(String geometryColumn, String[] primaryKeyColumns, String rasterColumn,
            String renditionColumn, RenditionType rendType, String labelRenditionColumn,
            RenditionType labelRendType, CoordSys coordSys, int dimension, String labelPointGeometryColumn) {
        this(3, null, null, geometryColumn, primaryKeyColumns, rasterColumn, renditionColumn, rendType,
                labelRenditionColumn, labelRendType, coordSys, dimension, labelPointGeometryColumn);
    }

    public int getSpatialDataType() {
        return spatialDataType;
    }

    public String getXColumn() {
        return xColumn;
    }

    public String getYColumn() {
        return yColumn;
    }

    public String getGeometryColumn() {
        return geometryColumn;
    }

    public String[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public String getRasterColumn() {
        return rasterColumn;
    }

    public String getRenditionColumn() {
        return renditionColumn;
    }

    public RenditionType getRendType() {
        return rendType;
    }

    public String getLabelRenditionColumn() {
        return labelRenditionColumn;
    }

    public RenditionType getLabelRendType() {
        return labelRendType;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public int getDimension() {
        return dimension;
    }

    public String getLabelPointGeometryColumn() {
        return labelPointGeometryColumn;
    }
}
