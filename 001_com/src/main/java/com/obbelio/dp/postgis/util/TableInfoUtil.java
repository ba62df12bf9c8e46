/*
 * Helpers for moving between JDBC metadata and TableInfo. toTableInfoType maps a java.sql.Types
 * code to a TableInfo column-type number, and the quote and unQuote methods wrap identifiers in
 * double quotes or strip them. The array forms rewrite the passed array in place and return that
 * same array.
 */
package com.obbelio.dp.postgis.util;

import java.sql.Types;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TableInfoUtil {
	private static Log log = LogFactory.getLog(TableInfoUtil.class);

	private static final String QUOTE = "\"";


	/**
	 * Several SQL types share one code: DOUBLE and NUMERIC both give 6, INTEGER and BIGINT both
	 * give 4, and CHAR, VARCHAR, LONGVARCHAR, BLOB and OTHER all give 7; any unlisted code is
	 * logged as an error and yields 0.
	 */
	public static int toTableInfoType(int sqlType) {

		int type = 0;
		//TableInfo constants values mapped on java.sql.Types constant values
		if (sqlType == Types.BOOLEAN) {
			type = 1;
		} else if (sqlType == Types.DECIMAL) {
			type = 9;
		} else if (sqlType == Types.DOUBLE) {
			type = 6;
		} else if (sqlType == Types.NUMERIC) {
			type = 6;
		} 
		  else if (sqlType == Types.DATE) {
			type = 8;
		} else if (sqlType == Types.TIME) {
			type = 11;
		} else if (sqlType == Types.TIMESTAMP) {
			type = 10;
		} else if (sqlType == Types.FLOAT || sqlType == Types.REAL) {
			type = 5;
		} else if (sqlType == Types.INTEGER) {
			type = 4;
		} else if (sqlType == Types.SMALLINT) {
			type = 3;
		} else if (sqlType == Types.BIGINT) {
			type = 4;
		} else if (sqlType == Types.CHAR) {
			type = 7;
		} else if (sqlType == Types.VARCHAR) {
			type = 7;
		} else if (sqlType == Types.LONGVARCHAR) {
			type = 7;
		} else if (sqlType == Types.BLOB) {
			type = 7;
		} else if (sqlType == Types.OTHER) {
			type = 7;
		}
		else{
			type = 0;
		log.error("Could not match sqlType: "+sqlType);
		}
		
		log .trace(
		"java.sql.Type="+sqlType+
	    "com.zalberio.dp.TableInfo.columnType="+type);

		return type;
	}

	public static String quote(String s) {
		if (s == null)
			return null;
		
		// A string with a double quote anywhere in it is returned unchanged, so abc becomes "abc"
		// and quoting "abc" again leaves it as is.
		if(s.contains(QUOTE)){
			return s;
		}
		
		return QUOTE + s + QUOTE;
	}
	
	public static String unQuote(String s) {
		if (s == null)
			return null;
		
		// The quote character has no special meaning in the regex, so every double quote is
		// removed, including any inside the name.
		return s.replaceAll(QUOTE, "");
	}
	
	public static String[] quote(String[] array) {
		// Null elements stay null; a null array throws NullPointerException when its length is
		// read.
		for (int i =0; i< array.length; i++) {
			array[i] = quote(array[i]);
		}
		
		return array;
	}
	
	public static String[] unQuote(String[] array) {
		for (int i =0; i< array.length; i++) {
			array[i] = unQuote(array[i]);
		}
		
		return array;
	}
	
}
