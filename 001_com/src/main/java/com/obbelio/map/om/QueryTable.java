/*
 * Wraps an SQL query string as a table. Its source table is found by parsing the query's FROM
 * clause, and only a clause naming one bare table is accepted.
 */
package com.obbelio.map.om;

import com.obbelio.db.BasicSQLParser;

/**
 * @see Table
 */
public class QueryTable extends AbstractTable {

  private String query = null;
  private Context context;

  // ------------------------------------------------------------------------

  public QueryTable(String query, Context context) {
    this.query = query;
    this.context = context;
  }

  // ------------------------------------------------------------------------

  public String getQuery() {
    return query;
  }

  // ------------------------------------------------------------------------

  /**
   * @see Table#getSourceTables(Workspace)
   */
  public Table[] getSourceTables(Workspace workspace) throws Exception {
    BasicSQLParser parser = new BasicSQLParser(query);
    parser.parse();
    // The clause is trimmed first, so only inner commas or spaces reject it. For example, "cities"
    // passes, while "cities, roads" (a join list) and "cities c" (an alias) both reach the
    // exception.
    if (parser.getFromClause().trim().indexOf(",") == -1
     && parser.getFromClause().trim().indexOf(" ") == -1) {
      // The lookup is by the clause text itself, so it must match the name the workspace stores
      // the table under.
      return new Table[] { workspace.getTable(parser.getFromClause()) };
    }
    throw new Exception("unsupported query table : " + query);
  }

  // ------------------------------------------------------------------------

  public String getDefaultTabLoaderName() {
    return "com.obbelio.map.loader.QueryTabLoader";
  }

  // ------------------------------------------------------------------------

}
