/*
 * Describes a map layer backed by a table that can be selected, labelled and overridden. It
 * carries a list of visual descriptions and a list of overrides that depend on zoom level.
 */
package com.obbelio.map.om;

import java.util.List;

public interface TableLayer extends LayerInterface, Overrideable, Labelable {

  public boolean isSelectable();
  public void setSelectable(boolean selectable);
  
  void setTable(String table);

  void setVisualDescriptions(List<VisualDescription> visualDescriptions);

  void setTableLayerOverrides(List<TableLayerOverride> tableLayerOverrides);

  List<VisualDescription> getVisualDescriptions();

  List<VisualDescription> getVisualDescriptions(boolean enhanced);

  List<TableLayerOverride> getTableLayerOverrides();

  VisualDescription getVisualDescription();

}
