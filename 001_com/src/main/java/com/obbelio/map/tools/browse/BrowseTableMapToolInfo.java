/*
 * Describes the table-browse tool, named "browse" and rendered by BrowseTableToolTag. Besides the
 * usual bundle, icon and toolbar, it sets canDisplayLayers and canEditAttributes, and it is
 * offered only in the advanced navigator's "tools" toolbar.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

import java.util.ResourceBundle;

/**
 * BrowseTableMapToolInfo
 */
public class BrowseTableMapToolInfo extends AbstractMapToolInfo {
  private ResourceBundle rb = null;

  /**
   * Constructor
   */
  public BrowseTableMapToolInfo() {
    super();
    bundleName = "com.obbelio.map.tools.browse.client.browse";
    iconPath = "js/openlayers/skin/base/images/tools/browse_table.gif";
    name = "browse";
    canDisplayLayers = true;
    canBeUsedInBaseNavigator = false;
    canBeUsedInAdvancedNavigator = true;
    canEditAttributes = true;
    toolbar = "tools";
  }

  @Override
  public Class getMapToolClass() {
    return BrowseTableToolTag.class;
  }
}
