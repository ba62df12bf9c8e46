/*
 * Describes the add-layer tool, named "addlayer". The class sits in this package but is rendered
 * by AddLayerToolTag from the addlayer package and uses that package's resource bundle. It is
 * offered only in the advanced navigator on the "tools" toolbar.
 */
package com.obbelio.map.tools.browse;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.addlayer.AddLayerToolTag;

import java.util.ResourceBundle;

/**
 * Add Layer MapToolInfo
 */
public class AddLayerMapToolInfo extends AbstractMapToolInfo {
    private static ResourceBundle rb = null;
    /**
     * Constructor
     */
    public AddLayerMapToolInfo() {
        super();
        bundleName = "com.obbelio.map.tools.addlayer.LocalStrings";
        iconPath = "js/openlayers/skin/base/images/tools/add_layer.gif";
        name = "addlayer";
        canBeUsedInBaseNavigator = false;
        canBeUsedInAdvancedNavigator = true;
        toolbar = "tools";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class getMapToolClass() {
        return AddLayerToolTag.class;
    }
}
