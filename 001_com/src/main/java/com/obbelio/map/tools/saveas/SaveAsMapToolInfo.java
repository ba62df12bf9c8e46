/*
 * Declares the save-as tool's metadata: its strings bundle, icon, customizer, name and toolbar.
 * The tool is enabled only in the advanced navigator, and SaveAsMapToolTag is the class that
 * renders it.
 */
package com.obbelio.map.tools.saveas;

import com.obbelio.map.tools.AbstractMapToolInfo;

public class SaveAsMapToolInfo extends AbstractMapToolInfo {
	
	
	public SaveAsMapToolInfo() {
		
		this.bundleName = "com.obbelio.map.tools.saveas.LocalStrings";
		this.iconPath = "js/openlayers/skin/base/images/tools/save_sessionb.gif";
		this.customizerClass = SaveAsMapToolCustomizer.class;
		this.name = "saveAs";
		this.canBeUsedInBaseNavigator = false;
		this.canBeUsedInAdvancedNavigator = true;
		this.toolbar = "tools";
	}


	@Override
	public Class getMapToolClass() {
		
		return SaveAsMapToolTag.class;
	}
}
