/*
 * Contract for an editable metadata copy that can be saved or reset.
 */
package com.obbelio.map.metadata.struts;

import com.obbelio.map.om.TABMetadata;

public interface MetadataContainer {
  public TABMetadata getMetadata();

  public void saveMetadata() throws Exception;

  public void reset();

}
