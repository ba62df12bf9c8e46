/*
 * Translates java.sql.Types codes into the integer column types used by TableInfo, logging each
 * result at debug level.
 */
package com.obbelio.dp.sqlserver.util;

import java.sql.Types;

import org.apache.log4j.Logger;

public class TableInfoUtil {
	final static private Logger log = Logger.getLogger(TableInfoUtil.class);

	// maps a java.sql.Types value to a com.zalberio.dp.TableInfo column type
	public static int toTableInfoType(int sqlType) {
    	// Stays 0 for any code that is not listed, and the default branch logs such codes as
    	// errors.
    	int type = 0;
        switch(sqlType) {
	    	// CHAR, LONGVARCHAR, VARCHAR and OTHER all map to 7; SMALLINT, INTEGER and BIGINT all
	    	// map to 4.
	    	case Types.CHAR:
	    	case Types.LONGVARCHAR:
	    		type = 7;
	    		break;
	    	case Types.VARCHAR:
	    		type = 7;
	    		break;
	    	case Types.BOOLEAN:
	    		type = 1;
	    		break;
	    	case Types.SMALLINT:
	    		type = 4;
	    		break;
	    	case Types.INTEGER:
	    		type = 4;
	    		break;
	    	case Types.BIGINT:
	    		type = 4;
	    		break;
	    	case Types.FLOAT:
	    	case Types.REAL:
	    		type = 5;
	    		break;
	    	case Types.NUMERIC:
	    	case Types.DOUBLE:
	    		type = 6;
	    		break;
	    	case Types.DECIMAL:
	    		type = 9;
	    		break;
	    	// The raw code 21 shares the mapping of DATE and TIMESTAMP.
	    	case 21:
	    	case Types.DATE:
	    	case Types.TIMESTAMP:
	    		type = 8;
	    		break;
	    	case Types.TIME:
	    		type = 11;
	    		break;
	    	case Types.OTHER:
	    		type = 7;
	    		break;
	    	default:
	    		log.error("Could not match sqlType: " + sqlType);
	    		break;
        }
        log.debug("java.sql.Type=" + sqlType + "com.zalberio.dp.TableInfo.columnType=" + type);
        return type;
    }

}
