/*
 * Checked exception carrying the column name that failed the naming pattern.
 */
package com.obbelio.map.tools.joindata;

public class IllegalColumnNameException extends Exception {
    public IllegalColumnNameException(String columnName) {
        super(columnName);
    }
}
