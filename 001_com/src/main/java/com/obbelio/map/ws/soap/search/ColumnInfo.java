/*
 * Describes one result column: its column name, a display alias and a type name taken from
 * ColumnType. findColumnTypeByMIType turns a numeric column type code into one of those type
 * names.
 */
package com.obbelio.map.ws.soap.search;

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
		return type;
	}

	public void setColumnType(String type) {
		this.type = type;
	}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /**
     * Codes 1 to 9 map one-to-one onto the type names, for example 4 gives "Integer" and 8 gives
     * "Date". Any other code, including 0 or a negative number, gives CT_NONE, so the caller never
     * gets null.
     */
    public static String findColumnTypeByMIType(int type) {
        switch (type) {
            case 1:
                return CT_BOOLEAN;
            case 2:
                return CT_BYTE;
            case 3:
                return CT_SHORT;
            case 4:
                return CT_INTEGER;
            case 5:
                return CT_FLOAT;
            case 6:
                return CT_DOUBLE;
            case 7:
                return CT_STRING;
            case 8:
                return CT_DATE;
            case 9:
                return CT_LONG;
            default:
                return CT_NONE;
        }

    }

}
