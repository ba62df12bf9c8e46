/*
 * Describes the floating-window tool, which is shown only in the advanced navigator, on the tools
 * toolbar, and is rendered by FloatWindowToolTag.
 */
package com.obbelio.map.tools.floatwindow.client;

import com.obbelio.map.tools.AbstractMapToolInfo;
import com.obbelio.map.tools.floatwindow.FloatWindowToolTag;

public class FloatMapToolInfo extends AbstractMapToolInfo
{
	public FloatMapToolInfo()
	{
		// The bundle name and icon path are resolved by the base class.
		bundleName="com.obbelio.map.tools.floatwindow.client.float";
		iconPath="js/openlayers/skin/base/images/tools/float.gif";
		name="floatwindow";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar="tools";
	}
	public Class getMapToolClass()
	{
		return FloatWindowToolTag.class;
	}
}
