package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the FeatureInfoResult XML type: the columns of a layer result, in the order of
 * each feature's values, and the indexes of its primary key columns.
 */
public class FeatureInfoResult implements java.io.Serializable {
    private int[] primaryKey;
    private ColumnInfo[] columnsInfo;

    public int[] getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int[] primaryKey) {
        this.primaryKey = primaryKey;
    }

    public ColumnInfo[] getColumnsInfo() {
        return columnsInfo;
    }

    public void setColumnsInfo(ColumnInfo[] columnsInfo) {
        this.columnsInfo = columnsInfo;
    }
}
