/*
 * Metadata container backed by a persistent table. Edits go to a private copy of the table's
 * metadata. saveMetadata writes that copy back to the table file and announces an edit event, and
 * reset replaces it with a fresh copy.
 */
package com.obbelio.map.metadata.struts;

import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.server.TableEventDispatcher;

import java.io.IOException;

public class TableMetadataContainer implements MetadataContainer {
  private PersistentTable table;
  private TABMetadata metadata;

  public TableMetadataContainer(PersistentTable table) {
    this.table = table;
    // Working on a copy keeps edits off the table until saveMetadata runs.
    this.metadata = table.getMetadata().copy();
  }

  /**
   * Get the metadata.
   * @return the metadata.
   */
  public TABMetadata getMetadata() {
    return this.metadata;
  }

  public void saveMetadata() throws IOException {
    this.table.setMetadata(this.metadata);
    this.table.write();
    // The edit event identifies the table by the canonical path of its file.
    TableEventDispatcher.getTableEventDispatcher().dispatch("edit", this.table.getFile().getCanonicalPath());
  }

  public void reset() {
    this.metadata = this.table.getMetadata().copy();
  }
}
