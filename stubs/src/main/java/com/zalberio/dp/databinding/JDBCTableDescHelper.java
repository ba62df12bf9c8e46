/* Stand-in for the mapping engine: a database table (name, owner, quoting) or a query read by a JDBCDataProvider. */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;

import java.io.Serializable;

public class JDBCTableDescHelper implements TableDescHelper, Serializable {

    private final String tableName;
    private final boolean useQuotes;
    private final String owner;
    private final String query;

    public JDBCTableDescHelper(String query) {
        this(null, false, null, query);
    }

    public JDBCTableDescHelper(String tableName, boolean useQuotes, String owner) {
        this(tableName, useQuotes, owner, null);
    }

    private JDBCTableDescHelper(String tableName, boolean useQuotes, String owner, String query) {
        this.tableName = tableName;
        this.useQuotes = useQuotes;
        this.owner = owner;
        this.query = query;
    }

    public boolean isQuery() {
        return query != null;
    }

    public boolean isTable() {
        return query == null;
    }

    public String getQuery() {
        return query;
    }

    public String getOwner() {
        return owner;
    }

    public boolean isUseQuotes() {
        return useQuotes;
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

    /** A bound table has no key of its own: none is given. */
    public String[] getPrimaryKeyColumns() {
        return new String[0];
    }
}
