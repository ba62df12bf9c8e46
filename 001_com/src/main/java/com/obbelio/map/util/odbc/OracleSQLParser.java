/*
 * Oracle parser type that only passes the query to SQLParser.
 */
package com.obbelio.map.util.odbc;

public class OracleSQLParser extends SQLParser {

    public OracleSQLParser(String queryString) {
        super(queryString);
    }

}
