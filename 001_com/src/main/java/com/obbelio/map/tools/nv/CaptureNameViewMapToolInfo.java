package com.obbelio.map.tools.nv;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * This provides access to all static info about the CaptureNameViewMapTool including the name 
 * and the customizer class.
 */
public class CaptureNameViewMapToolInfo extends AbstractMapToolInfo {

	public CaptureNameViewMapToolInfo() {
		bundleName = "com.obbelio.map.tools.nv.client.nv";
		iconPath = "js/openlayers/skin/base/images/tools/capture.gif";
		customizerClass = NameViewMapToolCustomizer.class;
		name = "capture";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "tools";
	}

	@Override
	public Class getMapToolClass() {
		return CaptureNameViewToolTag.class;
	}
}
