package com.obbelio.map.ws.search.client;

/**
 * Axis bean for the ColumnInfo XML type: a column's name, its alias (null when none) and its
 * type name.
 */
public class ColumnInfo implements java.io.Serializable {
    private String name;
    private String alias;
    private String columnType;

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

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }
}
