/*
 * Describes a selection over another table. The constructor marks the MapInfo table as type
 * "Selection" and registers a loader class name in the metadata. The source table's name and path
 * are kept as metadata entries, while the query is kept in a field. getSourceTable turns the
 * stored name into a table through a workspace.
 */
package com.obbelio.map.om;

/**
 * A selection table.
 * @see PersistentTable
 */
public class SelectionTable extends AbstractTable {


  // ------------------------------------------------------------------------


  private String query;
  
	/** Creates a Selection table */
  public SelectionTable() {
    getMapInfoTable().setType("Selection");
   
    getMetadata().add("\\KOREM\\JDBC\\Loader", "com.obbelio.map.loader.SelectionTabLoader");
    
  }

  // ------------------------------------------------------------------------
  
  public void setSourceTablePath(String path) {
	// The path and the name use separate keys, "\Selection\source\path" and "\Selection\source",
	// so setting one leaves the other intact.
	getMetadata().add("\\Selection\\source\\path",path);
  }
  
  public String getSourceTablePath() {
	return getMetadata().get("\\Selection\\source\\path");
  }  
  
  public void setSourceTableName(String name) {
	getMetadata().add("\\Selection\\source",name);
  }
  
  public String getSourceTableName() {
	return getMetadata().get("\\Selection\\source");
  }

  // ------------------------------------------------------------------------

  public void setQuery(String query) {
    this.query = query;
  }

  // ------------------------------------------------------------------------

  public String getQuery() {
    return query;
  }

  // ------------------------------------------------------------------------

  public Table getSourceTable(Workspace workspace) {
	// Follows chained selections down to the first non-selection table
    Table sourceTable = workspace.getTable(getSourceTableName());
    // For example, if selection A's source is selection B and B's source is table T, the result is
    // T. If the selections refer to each other in a cycle, the recursion never ends.
    if (sourceTable instanceof SelectionTable)
		return ((SelectionTable)sourceTable).getSourceTable(workspace);
    return sourceTable;
  }
}
