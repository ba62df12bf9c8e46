/*
 * Describes the select-by-point tool, named "selectByPoint", whose customizer is
 * SelectByPointMapToolCustomizer and whose renderer is SelectByPointToolTag. It is offered only in
 * the advanced navigator's "tools" toolbar, and its class name also keys the workspace properties.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SelectByPointMapToolInfo extends AbstractMapToolInfo {
  /**
   * Constructor
   */
  public SelectByPointMapToolInfo() {
    super();
    bundleName = "com.obbelio.map.tools.browse.client.browse";
    iconPath = "js/openlayers/skin/base/images/tools/select.gif";
    customizerClass = SelectByPointMapToolCustomizer.class;
    name = "selectByPoint";
    canBeUsedInBaseNavigator = false;
    canBeUsedInAdvancedNavigator = true;
    toolbar = "tools";
  }

  @Override
  public Class getMapToolClass() {
    return SelectByPointToolTag.class;
  }
}
