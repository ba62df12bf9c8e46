/*
 * Describes the columns of one layer's results, in the order their values appear in each
 * FeatureResult, together with the table's primary key info.
 */
package com.obbelio.map.ws.soap.search;

import java.io.Serializable;

public class FeatureInfoResult implements Serializable {
	private int[] primaryKey;
    private ColumnInfo[] columnsInfo = new ColumnInfo[0];

    public ColumnInfo[] getColumnsInfo() {
        return columnsInfo;
    }

    public void setColumnsInfo(ColumnInfo[] columnsInfo) {
        this.columnsInfo = columnsInfo;
    }

    /**
     * Appends by copying into a new array one slot longer, so each call costs time in proportion
     * to the current length. A null array is first replaced by an empty one, so the first call
     * yields a one-element array.
     */
    public void addColumnInfo(ColumnInfo ci) {
        if (columnsInfo == null) {
            columnsInfo = new ColumnInfo[0];
        }
        ColumnInfo[] temp = new ColumnInfo[columnsInfo.length + 1];
        System.arraycopy(columnsInfo, 0, temp, 0, columnsInfo.length);
        temp[columnsInfo.length] = ci;
        columnsInfo = temp;
    }

    public int[] getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(int[] primaryKey) {
        this.primaryKey = primaryKey;
    }
}
