/*
 * Table event listener that replaces each dynamic table in the workspace with a JDBCTable holding
 * a copy of its metadata, written as a .TAB file named after the table in the workspace directory.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.DynamicTable;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.io.File;

public class CreatePersistentDynamicTable implements TableEventListener {

  public boolean tableEvent(MapWrapper mapWrapper, Table table) throws Exception {

    if (!(table instanceof DynamicTable)) {
      return true;
    }

    Workspace workspace = mapWrapper.getWorkspace();
    String tablename = workspace.getTableName(table);

    PersistentTable pTable = new JDBCTable();
    pTable.setMetadata(table.getMetadata().copy());
    // The table is registered before its file is set; write runs only after both steps.
    workspace.addTable(tablename, pTable);
    pTable.setFile(new File(workspace.getPath(), tablename + ".TAB"));

    pTable.write();

    return true;
  }
}
