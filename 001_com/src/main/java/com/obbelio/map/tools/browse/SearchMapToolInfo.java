/*
 * Describes the search tool, named "search", which shares the browse resource bundle and can
 * display layers. It is offered only in the advanced navigator's "tools" toolbar, and
 * SearchToolTag renders it.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * SearchMapToolInfo
 */
public class SearchMapToolInfo extends AbstractMapToolInfo {
  /**
   * Constructor
   */
  public SearchMapToolInfo() {
    super();
    bundleName = "com.obbelio.map.tools.browse.client.browse";
    iconPath = "js/openlayers/skin/base/images/tools/selectionBrowse.gif";
    name = "search";
    canDisplayLayers = true;
    canBeUsedInBaseNavigator = false;
    canBeUsedInAdvancedNavigator = true;
    toolbar = "tools";
  }

  @Override
  public Class getMapToolClass() {
    return SearchToolTag.class;
  }
}
