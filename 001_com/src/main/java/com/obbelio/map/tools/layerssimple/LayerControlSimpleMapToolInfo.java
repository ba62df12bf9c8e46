/*
 * Registers the simple layer control: the constructor sets the inherited descriptor fields,
 * including use in both base and advanced navigators and the options toolbar, and getMapToolClass
 * names LayerControlSimpleMapTool as its renderer.
 */
package com.obbelio.map.tools.layerssimple;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class LayerControlSimpleMapToolInfo extends AbstractMapToolInfo {
	public LayerControlSimpleMapToolInfo() {
		bundleName = "com.obbelio.map.tools.layerssimple.LocaleStrings";
		iconPath = "js/openlayers/skin/base/images/tools/layers.png";
		name = "layercontrolsimple";
		canDisplayThemes = true;
		canDisplayLayers = true;
		canBeUsedInBaseNavigator = true;
		canBeUsedInAdvancedNavigator = true;
		canEditAttributes = false;
		toolbar = "options";
        groupable = false;
		stateFull = false;
	}

	/**
	 * C'est la classe de l'outil Web associé à cette action cartographique.
	 * 
	 * @return Class
	 */
	@Override
    public Class getMapToolClass() {
		return LayerControlSimpleMapTool.class;
	}
}
