/*
 * Metadata container backed by a workspace that edits a copy of the workspace metadata. Saving
 * stores the copy in the workspace properties, frees the workspace from memory and dispatches an
 * edit event keyed by the workspace key. reset discards edits by copying again.
 */
package com.obbelio.map.metadata.struts;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TABMetadata;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.WorkspaceEventDispatcher;

public class WorkspaceMetadataContainer implements MetadataContainer {
  protected Workspace workspace;
  protected TABMetadata metadata;

  public WorkspaceMetadataContainer(Workspace workspace) {
    this.workspace = workspace;
    // The copy keeps edits local until saveMetadata.
    this.metadata = workspace.getMetadata().copy();
  }

  /**
   * Get the metadata.
   * @return the metadata.
   */
  public TABMetadata getMetadata() {
    return this.metadata;
  }

  public void saveMetadata() throws Exception {
    this.workspace.setMetadata(this.metadata);
    this.workspace.saveProperties();
    // The workspace is freed from memory only after its properties are saved, and before listeners
    // are told of the edit.
    ServerWorkspaceFactory.freeWorkspaceOfMemory(this.workspace.getKey());
    WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch("edit", this.workspace.getKey());
  }

  public void reset() {
    this.metadata = this.workspace.getMetadata().copy();
  }

}
