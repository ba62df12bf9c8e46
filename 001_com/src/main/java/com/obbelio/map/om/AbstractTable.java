/*
 * A Table that delegates its type, description, alias, column labels and metadata to one
 * MapInfoTable. Column definitions are fetched once from a Context and cached.
 */
package com.obbelio.map.om;

import com.obbelio.map.parser.wor.MapInfoTable;

public abstract class AbstractTable implements Table {
  public MapInfoTable getMapInfoTable() {
    return mapInfoTable;
  }

  public void setMapInfoTable(MapInfoTable t) {
    mapInfoTable = t;
  }

  public TABMetadata getMetadata() {
    return mapInfoTable.getMetadata();
  }

  public String getType() {
    return getMapInfoTable().getType();
  }

  public String getDescription() {
    return getMapInfoTable().getDescription();
  }

  public String getColumnAlias(String name) {
    return getMapInfoTable().getColumnLabel(name);
  }

  public String getAlias() {
    return getMapInfoTable().getName();
  }

  /**
   * The field starts with an empty MapInfoTable, so the delegating getters work before
   * setMapInfoTable is called.
   */
  private MapInfoTable mapInfoTable = new MapInfoTable();

  public String getDefaultTabLoaderName() {
    return getMetadata().get("\\KOREM\\JDBC\\Loader");
  }

  /**
   * Caches the column definitions; the flag below remembers a failed fetch.
   */
  ColumnDefinition[] cds = null;
  boolean columnDefinitionError = false;

 
  /**
   * The first successful fetch is cached and returned on every later call, whatever Context is
   * passed. After a failed fetch, every later call throws at once without asking the Context
   * again.
   */
  public ColumnDefinition[] getColumnDefinitions(Context ctx)
        throws Exception {
    if (cds == null) {
      if (columnDefinitionError) {
        throw new Exception("Unable to retrieve columns info " +
                                "because of a previous error...");
      }
      try {
        cds = ctx.getColumnDefinitions(this);
      } catch (Exception e) {
        columnDefinitionError = true;
        throw e;
      }
    }
    return cds;
  }

  public void setMetadata(TABMetadata metadata) {
    mapInfoTable.setMetadata(metadata);
  }
}
