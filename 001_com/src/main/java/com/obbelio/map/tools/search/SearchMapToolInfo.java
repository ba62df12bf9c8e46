/*
 * Registers the search panel tool: the constructor fills the inherited descriptor fields, such as
 * bundle, icon, customizer and toolbar, and getMapToolClass names SearchMapToolTag as the class
 * that renders the tool.
 */
package com.obbelio.map.tools.search;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SearchMapToolInfo extends AbstractMapToolInfo {

  public SearchMapToolInfo() {
    super();

    bundleName = "com.obbelio.map.tools.search.search";
    iconPath = "js/openlayers/skin/base/images/tools/search.gif";
    customizerClass = SearchMapToolCustomizer.class;
    name = "searchpanel";
    canDisplayLayers = true;
    canDisplayAttributes = true;
    canBeUsedInBaseNavigator = true;
    canBeUsedInAdvancedNavigator = true;
    toolbar = "options";

    groupable = false;
    stateFull = false; 
  }

  @Override
  public Class getMapToolClass() {
    return SearchMapToolTag.class;
  }
  
  /**
   * Returns the same path that the constructor assigns to iconPath, so changing one needs the
   * other.
   */
  @Override
  public String getIconPath(){
    return "js/openlayers/skin/base/images/tools/search.gif";
  }
}
