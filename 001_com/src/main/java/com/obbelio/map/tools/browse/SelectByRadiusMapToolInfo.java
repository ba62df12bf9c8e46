/*
 * Describes the radius-selection tool to the tool framework: the constructor sets its resource
 * bundle, icon, customizer class, name and toolbar, and enables it only in the advanced navigator,
 * while getMapToolClass names the tag class that renders it.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SelectByRadiusMapToolInfo extends AbstractMapToolInfo {

    public SelectByRadiusMapToolInfo() {
        bundleName = "com.obbelio.map.tools.browse.client.browse";
        iconPath = "js/openlayers/skin/base/images/tools/select_circ.gif";
        customizerClass = SelectByRadiusMapToolCustomizer.class;
        name = "radiusSelect";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
    }

    public Class getMapToolClass() {
        return SelectByRadiusToolTag.class;
    }
}
