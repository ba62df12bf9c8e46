/*
 * Describes the overview tool: its bundle, name, icon and customizer. It is not groupable, is
 * offered only in the advanced navigator, has no toolbar, and is rendered by `OverviewToolTag`.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class OverviewMapToolInfo extends AbstractMapToolInfo {
	
	public OverviewMapToolInfo() {
		bundleName = "com.obbelio.map.tools.overview.overview";
		groupable = false;
		name = "overview";  
		iconPath = "js/openlayers/skin/base/images/tools/overview.png";
		customizerClass = OverviewMapToolCustomizer.class;
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = null;	
	}
	
	@Override
	public Class getMapToolClass() {
		return OverviewToolTag.class;
	}

}
