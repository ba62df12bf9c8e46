/*
 * Extends the JDBC QueryBuilder with setters for the query and its rectangle-search clause.
 */
package com.obbelio.map.loader;

import com.zalberio.dp.jdbc.QueryBuilder;

public interface QueryBuilderExt extends QueryBuilder {
  public void setQuery(String query);
  public void setSearchWithinRectangleWhereClause(String searchWithinRectangleWhereClause);
}
