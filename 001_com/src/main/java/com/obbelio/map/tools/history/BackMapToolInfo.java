/*
 * Describes the back tool on the navigation toolbar, shown only in the advanced navigator and
 * rendered by BackToolTag.
 */
package com.obbelio.map.tools.history;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class BackMapToolInfo extends AbstractMapToolInfo
{

	public BackMapToolInfo()
	{
		bundleName = "com.obbelio.map.tools.history.client.history";
		iconPath = "js/openlayers/skin/base/images/tools/Navig_Back.gif";
		name = "back";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar = "navigation";
		// Not groupable.
		groupable = false;
	}

	public Class getMapToolClass()
	{
		return BackToolTag.class;
	}
}
