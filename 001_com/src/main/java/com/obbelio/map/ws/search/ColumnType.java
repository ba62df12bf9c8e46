/*
 * Declares the type names that ColumnInfo stores and returns; findColumnTypeByMIType gives CT_NONE
 * for any code it does not map.
 */
package com.obbelio.map.ws.search;

/**
 * Describes the data from the point of view of the webservice.
 */
public interface ColumnType {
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
