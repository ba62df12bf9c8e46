/*
 * A single static lookup done by switch; any code without a case, such as 2 (NUMERIC), returns 0.
 */
package com.obbelio.map.util;

public class TableInfoUtil {
	// maps a java.sql.Types code to a table info attribute type
	public static int toTableInfoType(int sqlType) {

    int type = 0;

    switch(sqlType) {
      // Both -1 (LONGVARCHAR) and 12 (VARCHAR) give 7, so the result cannot tell them apart.
      case -1:
        type = 7;
        break;
      case 12:
        type = 7;
        break;
      case 4:
        type = 4;
        break;
      case 8:
        type = 6;
        break;
      case 6:
        type = 5;
        break;
      case 3:
        type = 9;
        break;
      case 16:
        type = 1;
        break;
      case 91:
        type = 8;
        break;
      default:
        break;
    }

    return type;

 }

}
