/*
 * Describes the sigma statistics tool for the advanced navigator only, on the options toolbar,
 * with its own bundle and icon.
 */
package com.obbelio.map.tools.sigma;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SigmaMapToolInfo extends AbstractMapToolInfo {

  public SigmaMapToolInfo() {
    this.bundleName = "com.obbelio.map.tools.sigma.sigma";
    this.iconPath = "js/openlayers/skin/base/images/tools/sigma.png";
    this.name = "sigma";
    this.canBeUsedInBaseNavigator = false;
    this.canBeUsedInAdvancedNavigator = true;
    this.toolbar = "options";
    this.canDisplayLayers = true;
    this.canDisplayAttributes = true;
  }

  /**
   * The returned class is the tag that renders this tool's control.
   */
  public Class getMapToolClass() {
    return SigmaToolTag.class;
  }
}
