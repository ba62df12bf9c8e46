package com.obbelio.map.tools.legendsimple;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * A simple legend control offered in both navigators on the "options" toolbar. It cannot be
 * grouped, and stateFull is false.
 */
public class LegendControlSimpleMapToolInfo extends AbstractMapToolInfo {
	public LegendControlSimpleMapToolInfo() {
		bundleName = "com.obbelio.map.tools.legendsimple.LocaleStrings";
		iconPath = "js/openlayers/skin/base/images/tools/legende.png";
		name = "legendcontrolsimple";
		canBeUsedInBaseNavigator = true;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "options";
		groupable = false;
		stateFull = false;
	}

	/**
	 * C'est la classe de l'outil Web associe a cette action cartographique.
	 * 
	 * @return Class
	 */
	@Override
	public Class getMapToolClass() {
		return LegendControlSimpleMapTool.class;
	}
}
