/*
 * Describes the find tool to the tool framework: its resource bundle, toolbar icon, customizer and
 * the kinds of layer and attribute use it allows. getMapToolClass points to FindToolTag for
 * rendering.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class FindMapToolInfo extends AbstractMapToolInfo {
	public FindMapToolInfo() {	
		bundleName = "com.obbelio.map.tools.find.LocalStrings";
		iconPath = "js/openlayers/skin/base/images/tools/find.gif";
		customizerClass = FindMapToolCustomizer.class;
		name = "find";
		canDisplayLayers = true;
		canSearchAttributes =false;
		canDisplayAttributes = true;
		canDisplayThemes = false;
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "tools";
	}
	public Class getMapToolClass() {
		return FindToolTag.class;
	}
}
