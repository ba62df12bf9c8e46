package com.obbelio.map.tools.themes;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class ThematicMapToolInfo extends AbstractMapToolInfo {

    /**
     * Offered only in the advanced navigator, on the tools toolbar. getMapToolClass ties it to
     * ThematicToolTag, which supplies the client control.
     */
    public ThematicMapToolInfo() {
        bundleName = "com.obbelio.map.tools.themes.client.themes";
        iconPath = "js/openlayers/skin/base/images/tools/theme.gif";
        canDisplayLayers = true;        // this tool can display layers in collapse list
        canDisplayThemes = true;        // this tool can display themes in collapse list
        canSearchAttributes = false;
        canDisplayAttributes = true;
        canEditAttributes = false;

        name = "thematic";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        this.toolbar = "tools";
    }

    @Override
    public Class getMapToolClass() {
        return ThematicToolTag.class;
    }
}
