/*
 * Settings for the print tool, which sits on the "tools" toolbar in both navigators and names
 * PrintToolTag as its client-side class.
 */
package com.obbelio.map.tools.print.client;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class PrintMapToolInfo extends AbstractMapToolInfo{

    public PrintMapToolInfo()
    {
        super();

        // GeneratePdfAction reads its localised labels from this same bundle.
        this.bundleName = "com.obbelio.map.tools.print.client.print";
        this.iconPath = "js/openlayers/skin/base/images/tools/print.gif";
        this.name = "print";
        this.canBeUsedInBaseNavigator = true;
        this.canBeUsedInAdvancedNavigator = true;
        this.toolbar = "tools";
        this.stateFull = false;
    }

    public Class getMapToolClass() {
        return PrintToolTag.class;
    }

}
