/*
 * Describes the "contract" (rollup) tool, shown only in the advanced navigator's tools toolbar and
 * rendered by RollupToolTag.
 */
package com.obbelio.map.tools.drilldown.client;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.drilldown.DrilldownMapToolCustomizer;

public class DrilldownContractMapToolInfo extends AbstractMapToolInfo {

	public DrilldownContractMapToolInfo() {
		bundleName = "com.obbelio.map.tools.drilldown.client.drilldown";
		iconPath = "js/openlayers/skin/base/images/tools/rollup.gif";
		customizerClass = DrilldownMapToolCustomizer.class;
		name = "contract";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "tools";
	}

	@Override
	public Class getMapToolClass() {
		return RollupToolTag.class;
	}

}
