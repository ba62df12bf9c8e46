/*
 * Serializable holder for a column's name, alias and type string, with a static lookup that turns
 * a numeric data type code into one of the ColumnType constants.
 */
package com.obbelio.map.ws.search;

import java.io.Serializable;

public class ColumnInfo implements ColumnType, Serializable {
	private String name;
	private String alias;
	private String type;

	public ColumnInfo() {
	}

	public ColumnInfo(String name, String alias, String type) {
		this.type = type;
		this.name = name;
		this.alias = alias;
	}

	public String getColumnType() {
		return this.type;
	}

	public void setColumnType(String type) {
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return this.alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	// Maps a MapInfo data type code to a web service column type
	public static String findColumnTypeByMIType(int type) {
		// Codes 1 to 9 each map to one constant; for example, 7 gives CT_STRING. Any other code,
		// including 0 or a negative number, falls through to CT_NONE.
		switch (type) {
			case 4:
				return ColumnType.CT_INTEGER;
			case 5:
				return ColumnType.CT_FLOAT;
			case 3:
				return ColumnType.CT_SHORT;
			case 2:
				return ColumnType.CT_BYTE;
			case 7:
				return ColumnType.CT_STRING;
			case 8:
				return ColumnType.CT_DATE;
			case 1:
				return ColumnType.CT_BOOLEAN;
			case 6:
				return ColumnType.CT_DOUBLE;
			case 9:
				return ColumnType.CT_LONG;
		}
		return ColumnType.CT_NONE;
	}
}
