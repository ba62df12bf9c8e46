/*
 * Translates a java.sql.Types code into the numeric attribute type code used for table info.
 */
package com.obbelio.map.util;

import java.sql.Types;

public class TableInfoUtil {
	// maps a java.sql.Types code to a table info attribute type
	public static int toTableInfoType(int sqlType) {

    // Types without a case, such as BIGINT or TIMESTAMP, fall through to default and return 0.
    int type = 0;

    switch(sqlType) {
      // LONGVARCHAR and VARCHAR both map to 7, while FLOAT and DOUBLE get different codes.
      case Types.LONGVARCHAR:
        type = 7;
        break;
      case Types.VARCHAR:
        type = 7;
        break;
      case Types.INTEGER:
        type = 4;
        break;
      case Types.DOUBLE:
        type = 6;
        break;
      case Types.FLOAT:
        type = 5;
        break;
      case Types.DECIMAL:
        type = 9;
        break;
      case Types.BOOLEAN:
        type = 1;
        break;
      case Types.DATE:
        type = 8;
        break;
      default:
        break;
    }

    return type;

 }

}
