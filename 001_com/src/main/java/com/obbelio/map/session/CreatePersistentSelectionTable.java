/*
 * Table event listener that persists selection tables. A selection with a query is replaced by a
 * QueryTable, and nothing is written for it. A selection whose source table is not persistent is
 * left as it is. Otherwise, the primary key of every feature in the map layer of the same name is
 * serialized, one object after another, into a file named after the table with _pks.ser. The .TAB
 * descriptor records the source table path, the number of keys and that file name.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.SelectionPersistentTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class CreatePersistentSelectionTable implements TableEventListener {

  /**
   * Search settings shared by every call; searchAll uses them to walk every feature of the
   * selection layer.
   */
  private static final QueryParams QUERY_PARAMS = new QueryParams(SearchType.mbr,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false,
                                                                  false
                                                                  );

  public boolean tableEvent(MapWrapper mapWrapper, Table table) throws Exception {

    if (!(table instanceof SelectionTable)) {
      return true;
    }

    Workspace workspace = mapWrapper.getWorkspace();
    String tablename = workspace.getTableName(table);

    if (((SelectionTable) table).getQuery() != null) {
      workspace.addTable(tablename, new QueryTable(((SelectionTable) table).getQuery(), workspace.getContext()));
      return true;
    }

    Table sourceTable = ((SelectionTable) table).getSourceTable(workspace);

    if (!(sourceTable instanceof PersistentTable)) {
      return true;
    }

    SelectionPersistentTable pTable = new SelectionPersistentTable();
    pTable.setMetadata(table.getMetadata().copy());
    pTable.setFile(new File(workspace.getPath(), tablename + ".TAB"));

    // When the selection and its source share a directory, only the source file name is stored;
    // otherwise the full source path is stored.
    if (pTable.getFile().getParent().equals(((PersistentTable) sourceTable).getFile().getParent())) {
      pTable.setSourceTablePath(((PersistentTable) sourceTable).getFile().getName());
    } else {
      pTable.setSourceTablePath(((PersistentTable) sourceTable).getFile().toString());
    }

    // A layer with the table's name must exist in the geoset; its layer ID, as a string, is the
    // key used to find the MapJ layer.
    LayerInterface ali = workspace.getGeoset().findLayerByName(tablename);
    FeatureLayer mapjlayer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(ali.getLayerID() + "");

    // No attribute columns are requested, because only the primary keys are written.
    FeatureSet fs = mapjlayer.searchAll(new ArrayList(), QUERY_PARAMS);

    try {
      int i = 0;
      FileOutputStream fos = new FileOutputStream(new File(workspace.getPath(), tablename + "_pks.ser"));

      try {
        ObjectOutputStream oos = new ObjectOutputStream(fos);
        Feature feature;

        while ((feature = fs.getNextFeature()) != null) {

          // Each key is written as a separate object, so i ends up equal to the number of objects
          // a reader must read back.
          oos.writeObject(feature.getPrimaryKey());
          oos.flush();

          i++;
        }
      } finally {
        fos.close();
      }

      // The key count and the file name go into the metadata only after every key has been
      // written.
      pTable.getMetadata().add("\\Selection\\pks", i + "");
      pTable.getMetadata().add("\\Selection\\serFile", tablename + "_pks.ser");
    } finally {
      fs.dispose();
    }

    // The table replaces the selection in the workspace only after the key file exists.
    workspace.addTable(tablename, pTable);
    pTable.write();

    return true;
  }
}
