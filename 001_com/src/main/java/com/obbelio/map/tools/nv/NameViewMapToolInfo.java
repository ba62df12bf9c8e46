package com.obbelio.map.tools.nv;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Feeds access to all static info about the NameViewMapTool including the name 
 * and the customizer class.
 */
public class NameViewMapToolInfo extends AbstractMapToolInfo {

	public NameViewMapToolInfo() {
		bundleName = "com.obbelio.map.tools.nv.client.nv";
		groupable = false;
		iconPath = "js/openlayers/skin/base/images/tools/Navig_NamedViews.gif";
		customizerClass = NameViewMapToolCustomizer.class;
		name = "namedView";
        canBeUsedInBaseNavigator = true;
        canBeUsedInAdvancedNavigator = true;
		toolbar = "navigation";
		stateFull = false;
	}

	@Override
	public Class getMapToolClass() {
		return NameViewToolTag.class;
	}
}
