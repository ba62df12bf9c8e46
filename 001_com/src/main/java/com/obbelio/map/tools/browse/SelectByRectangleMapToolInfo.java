/*
 * Describes the rectangle-selection tool to the tool framework: the constructor sets its resource
 * bundle, icon, customizer class, name and toolbar, and enables it only in the advanced navigator,
 * while getMapToolClass names the tag class that renders it.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SelectByRectangleMapToolInfo extends AbstractMapToolInfo {

    public SelectByRectangleMapToolInfo() {
        bundleName = "com.obbelio.map.tools.browse.client.browse";
        iconPath = "js/openlayers/skin/base/images/tools/select_drag.gif";
        customizerClass = SelectByRectangleMapToolCustomizer.class;
        name = "selectByRectangle";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
    }

    public Class getMapToolClass() {
        return SelectByRectangleToolTag.class;
    }
}
