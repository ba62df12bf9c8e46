/*
 * Describes the live cursor option tool for the advanced navigator's options toolbar, tied to
 * CursorToolTag; groupable is set twice and the later false is what remains.
 */
package com.obbelio.map.tools.cursor;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class CursorMapToolInfo extends AbstractMapToolInfo {

	public CursorMapToolInfo() {
		this.bundleName = "com.obbelio.map.tools.cursor.LocalStrings";
		this.groupable = true;
		this.iconPath = "js/openlayers/skin/base/images/tools/cursorlive.gif";
		this.name = "cursor";
		this.canBeUsedInBaseNavigator = false;
		this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "options";
		this.groupable = false;
	}

	@Override
	public Class getMapToolClass() {
		return CursorToolTag.class;
	}
}
