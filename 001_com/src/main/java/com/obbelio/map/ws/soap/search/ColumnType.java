/*
 * Holds the fixed type names that a ColumnInfo reports as its column type.
 */
package com.obbelio.map.ws.soap.search;

public interface ColumnType {
    /**
     * This is the fallback name returned for any type code that findColumnTypeByMIType does not
     * know.
     */
    public static final String CT_NONE = "None";
    public static final String CT_STRING = "String";
    public static final String CT_BOOLEAN = "Boolean";
    public static final String CT_BYTE = "Byte";
    public static final String CT_SHORT = "Short";
    public static final String CT_LONG = "Long";
    public static final String CT_INTEGER = "Integer";
    public static final String CT_DOUBLE = "Double";
    public static final String CT_FLOAT = "Float";
    public static final String CT_DATE = "Date";
}
