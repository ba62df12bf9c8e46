/* Stand-in for the mapping engine: a data binding: a TAB table joined to a JDBC table or query on pairs of join
   columns, with optional aggregations of the bound columns. */
package com.zalberio.dp.databinding;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.tab.TABTableDescHelper;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

public class DataBindingTableDescHelper implements TableDescHelper, Serializable {

    private final TABTableDescHelper tabTableDescHelper;
    private final JDBCTableDescHelper bindTableDescHelper;
    private final String[] tabJoinColumns;
    private final String[] bindJoinColumns;
    private final Map<String, Aggregation> aggregations = new TreeMap<String, Aggregation>(String.CASE_INSENSITIVE_ORDER);
    private boolean returnNonBoundTABRecord = true;

    public DataBindingTableDescHelper(TABTableDescHelper tabTableDescHelper, JDBCTableDescHelper bindTableDescHelper,
            String[] tabJoinColumns, String[] bindJoinColumns) {
        this.tabTableDescHelper = tabTableDescHelper;
        this.bindTableDescHelper = bindTableDescHelper;
        this.tabJoinColumns = tabJoinColumns;
        this.bindJoinColumns = bindJoinColumns;
    }

    public TABTableDescHelper getTABTableDescHelper() {
        return tabTableDescHelper;
    }

    public JDBCTableDescHelper getBindTableDescHelper() {
        return bindTableDescHelper;
    }

    public String[] getTABJoinColumns() {
        return tabJoinColumns;
    }

    public String[] getBindJoinColumns() {
        return bindJoinColumns;
    }

    /** Whether TAB records without a bound row are returned, with null bound values. */
    public boolean isReturnNonBoundTABRecord() {
        return returnNonBoundTABRecord;
    }

    public void setReturnNonBoundTABRecord(boolean returnNonBoundTABRecord) {
        this.returnNonBoundTABRecord = returnNonBoundTABRecord;
    }

    public void addAggregation(String column, Aggregation aggregation) {
        aggregations.put(column, aggregation);
    }

    public boolean isColumnAggregated(String column) {
        return aggregations.containsKey(column);
    }

    public Aggregation getAggregation(String column) {
        return aggregations.get(column);
    }

    public String getTableName() {
        return tabTableDescHelper.getTableName();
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
        return tabTableDescHelper.getCoordSys();
    }

    public String[] getPrimaryKeyColumns() {
        return tabTableDescHelper.getPrimaryKeyColumns();
    }
}
