/*
 * Describes the map tool that zooms to a whole layer. The constructor fills the inherited settings
 * (resource bundle, icon, name, toolbar group and usage flags), and getMapToolClass ties this
 * description to ZoomEntireLayerToolTag.
 */
package com.obbelio.map.tools.zoomentirelayer;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class ZoomEntireLayerMapToolInfo extends AbstractMapToolInfo {
	public ZoomEntireLayerMapToolInfo() {
		bundleName = "com.obbelio.map.tools.zoomentirelayer.zoomentirelayer";
		iconPath = "js/openlayers/skin/base/images/tools/zoomentirelayer.png";
		name = "zoomentirelayer";
		canBeUsedInBaseNavigator = true;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "navigation";
		canDisplayLayers = true;
	}

	@Override
	public Class getMapToolClass() {
		return ZoomEntireLayerToolTag.class;
	}
}
