/*
 * Fills in the inherited settings for the overview tool: its resource bundle, icon, name, toolbar
 * and flags. It names OverviewSimpleMapTool as the class that builds the client control.
 */
package com.obbelio.map.tools.overviewsimple;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class OverviewSimpleMapToolInfo extends AbstractMapToolInfo {

    public OverviewSimpleMapToolInfo()
    {
        super();

        this.bundleName = "com.obbelio.map.tools.overviewsimple.LocaleStrings";
        this.iconPath = "js/openlayers/skin/base/images/tools/overview.gif";
        // This name also becomes the control's id in the init object built by
        // OverviewSimpleMapTool.
        this.name = "overviewsimple";
        this.canBeUsedInBaseNavigator = true;
        this.canBeUsedInAdvancedNavigator = true;
        this.toolbar = "options";
        this.groupable = false;
        this.stateFull = false;
    }

    public Class getMapToolClass() {
        return OverviewSimpleMapTool.class;
    }

}
