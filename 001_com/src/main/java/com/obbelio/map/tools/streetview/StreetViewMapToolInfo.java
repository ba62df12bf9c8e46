/*
 * Describes the street view tool to the map tool framework. It sets the tool's resource bundle,
 * icon, name and navigation toolbar. It allows the tool in both navigators but keeps it hidden,
 * ungroupable and stateless, and names StreetViewToolTag as its tool class.
 */
package com.obbelio.map.tools.streetview;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class StreetViewMapToolInfo extends AbstractMapToolInfo {

	public StreetViewMapToolInfo() {
		this.bundleName = "com.obbelio.map.tools.streetview.streetview";
		this.groupable = false;
		this.iconPath = "js/openlayers/skin/base/images/tools/streetview_icon.gif";
		this.name = "streetView";
		this.canBeUsedInBaseNavigator = true;
		this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "navigation";
		this.stateFull = false;
		this.hide = true;
	}

	/**
	 * Get the associated AbstractMapTool class for this tool
	 */
	public Class getMapToolClass() {
		return StreetViewToolTag.class;
	}

}
