package com.obbelio.db;

import java.sql.Types;

/**
 * Helpers over JDBC metadata.
 */
public class SQLUtil {

    /**
     * Tells whether a java.sql.Types code is a numeric column type.
     */
    public static boolean isNumeric(int type) {
        switch (type) {
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
        case Types.NUMERIC:
        case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }
}
