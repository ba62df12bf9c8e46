/*
 * Holds the description of a PostGIS layer: a query or bare table name, the primary key columns,
 * the spatial column, the rendition and label rendition columns with their types, and the
 * coordinate system. The constructor stores each value as given, and the getters return it
 * unchanged, with no checks and no copies, so the caller and this object share the primary key
 * array. TableInfoFactory reads these values to build the column list and the extent query.
 * getTableName always throws a RuntimeException, so callers must use getQuery instead.
 */
package com.obbelio.dp.postgis;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PostGISTableDescHelper implements TableDescHelper {

    private static Log log = LogFactory.getLog(PostGISTableDescHelper.class);

    /**
     * Either a full select statement or a bare table name; TableInfoFactory wraps a bare name as
     * select * from "name" before running it.
     */
    private String query = null;
    /**
     * Matched case-insensitively against result column names; TableInfoFactory passes it to
     * Arrays.asList, so it must be at least an empty array, never null.
     */
    private String[] primaryKeyColumns = null;
    /**
     * Left out of the attribute columns and used as the argument of ST_extent in the bounds query.
     */
    private String spatialColumn = null;
    /**
     * Matched case-insensitively and left out of the attribute columns, as is the label rendition
     * column.
     */
    private String renditionColumn = null;
    private RenditionType renditionType = null;
    private String labelRenditionColumn = null;
    private RenditionType labelRenditionType = null;
    private CoordSys coordSys = null;

    public PostGISTableDescHelper(String query,
                                  String[] primaryKeyColumns,
                                  String spatialColumn,
                                  String renditionColumn,
                                  RenditionType renditionType,
                                  String labelRenditionColumn,
                                  RenditionType labelRenditionType,
                                  CoordSys coordSys) {

        log.trace("new PostGISTableDescHelper");
        log.debug("query : " + query);

        this.query = query;
        this.primaryKeyColumns = primaryKeyColumns;
        this.spatialColumn = spatialColumn;
        this.renditionColumn = renditionColumn;
        this.renditionType = renditionType;
        this.labelRenditionColumn = labelRenditionColumn;
        this.labelRenditionType = labelRenditionType;
        this.coordSys = coordSys;
    }

    public String getQuery() {
        return query;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public String getLabelRenditionColumn() {
        return labelRenditionColumn;
    }

    public RenditionType getLabelRenditionColumnType() {
        return labelRenditionType;
    }

    public String[] getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    public String getRenditionColumn() {
        return renditionColumn;
    }

    public RenditionType getRenditionType() {
        return renditionType;
    }

    public String getSpatialColumn() {
        return spatialColumn;
    }

    public String getTableName() {
        // Always throws, whatever the state, so nothing may rely on a table name from this helper.
        throw new RuntimeException(this.getClass().getName()
                + ".getTableName() : Not supported in this TableDescHelper.");
    }

}
