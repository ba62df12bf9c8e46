/*
 * Describes the CaptureXY tool: its resource bundle, icon, customizer, name xy and toolbar; it is
 * offered only in the advanced navigator, and getMapToolClass ties it to CaptureXYMapToolTag,
 * which renders the control.
 */
package com.obbelio.map.tools.capturexy;

import com.obbelio.map.tools.AbstractMapToolInfo;

/**
 * Implement the CaptureXY tool information object.
 * 
 */
public class CaptureXYMapToolInfo extends AbstractMapToolInfo {

	public CaptureXYMapToolInfo() {
		this.bundleName = "com.obbelio.map.tools.capturexy.client.capturexy";
		this.iconPath = "js/openlayers/skin/base/images/tools/capturexy.gif";
		this.customizerClass = CaptureXYMapToolCustomizer.class;
		this.name = "xy";
		this.canBeUsedInBaseNavigator = false;
		this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "tools";
	}

	@Override
	public Class getMapToolClass() {
		return CaptureXYMapToolTag.class;
	}
}
