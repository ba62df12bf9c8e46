/*
 * Describes the forward tool on the navigation toolbar, shown only in the advanced navigator and
 * rendered by ForwardToolTag.
 */
package com.obbelio.map.tools.history;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class ForwardMapToolInfo extends AbstractMapToolInfo
{

	public ForwardMapToolInfo()
	{
		bundleName = "com.obbelio.map.tools.history.client.history";
		iconPath = "js/openlayers/skin/base/images/tools/Navig_Forward.gif";
		name = "forward";
		canBeUsedInBaseNavigator=false;
		canBeUsedInAdvancedNavigator=true;
		toolbar="navigation";
		// Not groupable.
		groupable = false;
	}
	public Class getMapToolClass()
	{
		return ForwardToolTag.class;
	}
}
