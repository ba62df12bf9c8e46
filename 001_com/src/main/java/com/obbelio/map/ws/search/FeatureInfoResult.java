/*
 * Holds a feature's column descriptions and primary key. The column array starts empty and grows
 * one entry per addColumnInfo call.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

/**
 * Describe a feature columns properties.
 * 
 */
public class FeatureInfoResult implements Serializable {
	/**
	 * Stays null until setPrimaryKey is called, because the constructor leaves it unset.
	 */
	private int[] primaryKey;
	private ColumnInfo[] columnsInfo;

	public FeatureInfoResult() {
		this.columnsInfo = new ColumnInfo[0];
	}

	public ColumnInfo[] getColumnsInfo() {
		return columnsInfo;
	}

	public void setColumnsInfo(ColumnInfo[] columnsInfo) {
		this.columnsInfo = columnsInfo;
	}

	/**
	 * Each call copies into a new array one slot longer, so n additions do O(n²) copying in total.
	 * A null array left by setColumnsInfo(null) is reset to empty first.
	 */
	public void addColumnInfo(ColumnInfo columnInfo) {

		if (this.columnsInfo == null) {
			this.columnsInfo = new ColumnInfo[0];
		}

		ColumnInfo[] temp = new ColumnInfo[columnsInfo.length + 1];
		System.arraycopy(columnsInfo, 0, temp, 0, columnsInfo.length);
		temp[columnsInfo.length] = columnInfo;
		columnsInfo = temp;

	}

	public int[] getPrimaryKey() {
		return this.primaryKey;
	}

	public void setPrimaryKey(int[] primaryKeyColumnIndexes) {
		this.primaryKey = primaryKeyColumnIndexes;
	}
}
