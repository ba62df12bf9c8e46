/*
 * Replaces a data binding table that is not yet persistent with a persistent copy, written as a
 * .TAB file of the same name in the workspace directory. Before writing, it resolves the copied
 * "GeoTable" metadata path to an absolute canonical path, or to a bare file name when that file is
 * present in the workspace.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.DataBindingPersistentTable;
import com.obbelio.map.om.DataBindingTable;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.io.File;

public class CreatePersistentDataBindingTable implements TableEventListener {

  public boolean tableEvent(MapWrapper mapWrapper, Table table) throws Exception {

    // Tables that are already persistent are skipped, so rewriting an existing persistent table
    // cannot loop.
    if (!(table instanceof DataBindingTable) || table instanceof PersistentTable) {
      return true;
    }

    Workspace workspace = mapWrapper.getWorkspace();
    String tablename = workspace.getTableName(table);

    PersistentTable pTable = new DataBindingPersistentTable();
    pTable.setMetadata(table.getMetadata().copy());

    pTable.setFile(new File(workspace.getPath(), tablename + ".TAB"));

    File geoFile = new File(pTable.getMetadata().get("\\KOREM\\JDBC\\GeoTable"));

    if (!geoFile.isAbsolute()) {
      // A relative GeoTable path is resolved against the workspace of the MapWrapper stored as the
      // "oldMapWrapper" context attribute.
      MapWrapper oldMapWrapper = (MapWrapper) mapWrapper.getWorkspace().getContext().getAttribute("oldMapWrapper");
      geoFile = new File(oldMapWrapper.getWorkspace().getPath(), geoFile.getName());
    }

    String geoPath = geoFile.getCanonicalPath();

    //if a file with the geoFile's name exists in the workspace directory => keep only the relative name
    if (new File(workspace.getPath(), geoFile.getName()).exists()) {
      // For example, if "geo.TAB" exists in the workspace directory, only "geo.TAB" is stored
      // instead of the full canonical path.
      geoPath = geoFile.getName();
    }

    pTable.getMetadata().add("\\KOREM\\JDBC\\GeoTable", geoPath);
    workspace.addTable(tablename, pTable);
    pTable.write();

    return true;
  }
}
