/*
 * Describes the context menu tool, offered in both navigators on the tools toolbar; it is marked
 * not stateful and hidden, and getMapToolClass ties it to ContextMenuControlToolTag.
 */
package com.obbelio.map.tools.contextmenucontrol.client;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class ContextMenuControlMapToolInfo extends AbstractMapToolInfo {

	public ContextMenuControlMapToolInfo() {
		this.bundleName = "com.obbelio.map.tools.contextmenucontrol.client.contextmenucontrol";
		this.iconPath = "js/openlayers/skin/base/images/tools/forward.gif";
		this.name = "contextmenucontrol";
		this.canBeUsedInBaseNavigator = true;
		this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "tools";
		this.stateFull = false;
		this.hide = true;
	}

	@Override
	public Class getMapToolClass() {
		return ContextMenuControlToolTag.class;
	}
}
