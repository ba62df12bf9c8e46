/*
 * Describes the Info map tool to the surrounding framework: the constructor fills the inherited
 * settings, and getMapToolClass names InfoToolTag as the class that renders the tool's client
 * control.
 */
package com.obbelio.map.tools.info.client;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.info.InfoMapToolCustomizer;

/**
 * Specific {@link AbstractMapToolInfo} implementation for the Info tool.
 * 
 */
public class InfoMapToolInfo extends AbstractMapToolInfo  {

    /**
     * Enables layer and attribute display and attribute editing, disables attribute search and
     * theme display, and allows the tool in both the base and the advanced navigator.
     */
    public InfoMapToolInfo() {
        this.bundleName = "com.obbelio.map.tools.info.client.info";        
        this.iconPath = "js/openlayers/skin/base/images/tools/infotool.gif";
        this.canDisplayLayers = true;
        this.canSearchAttributes = false;
        this.canDisplayAttributes = true;
        this.canDisplayThemes = false;
        this.name = "info";
        this.canBeUsedInBaseNavigator = true;
        this.canBeUsedInAdvancedNavigator = true;
        this.canEditAttributes = true;
        this.toolbar = "tools";
        this.customizerClass = InfoMapToolCustomizer.class;
    }
    
    @Override
    public Class getMapToolClass() {
        return InfoToolTag.class;
    }
    
}
