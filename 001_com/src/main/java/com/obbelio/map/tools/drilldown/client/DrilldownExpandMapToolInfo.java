/*
 * Describes the "expand" drilldown tool, shown only in the advanced navigator's tools toolbar and
 * rendered by DrilldownToolTag.
 */
package com.obbelio.map.tools.drilldown.client;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.drilldown.DrilldownMapToolCustomizer;

public class DrilldownExpandMapToolInfo extends AbstractMapToolInfo {

	public DrilldownExpandMapToolInfo() {
		bundleName = "com.obbelio.map.tools.drilldown.client.drilldown";
		iconPath = "js/openlayers/skin/base/images/tools/drilldown.gif";
		customizerClass = DrilldownMapToolCustomizer.class;
		name = "expand";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "tools";
	}

	@Override
	public Class getMapToolClass() {
		return DrilldownToolTag.class;
	}
}
