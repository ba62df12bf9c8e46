/*
 * Describes the unselect-all tool: its resource bundle, icon, name and toolbar, that it is offered
 * in the advanced navigator but not the base one, and that UnselectAllToolTag renders it.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class UnselectAllMapToolInfo extends AbstractMapToolInfo {

    public UnselectAllMapToolInfo() {
        bundleName = "com.obbelio.map.tools.browse.client.browse";
        iconPath = "js/openlayers/skin/base/images/tools/unselect_all.gif";
        name = "unselectAll";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
    }

    @Override
    public Class getMapToolClass() {
        return UnselectAllToolTag.class;
    }
}
