/*
 * Describes the help tool, which is shown only in the advanced navigator, on the tools toolbar,
 * and is rendered by HelpToolTag.
 */
package com.obbelio.map.tools.help;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class HelpMapToolInfo extends AbstractMapToolInfo
{
	
	public HelpMapToolInfo()
	{
		bundleName="com.obbelio.map.tools.help.help";
		iconPath="js/openlayers/skin/base/images/tools/help.gif";
		name="help";
		canBeUsedInBaseNavigator = false;
		canBeUsedInAdvancedNavigator = true;
		toolbar="tools";
	}
	
	public Class getMapToolClass()
	{
		return HelpToolTag.class;
	}
}
