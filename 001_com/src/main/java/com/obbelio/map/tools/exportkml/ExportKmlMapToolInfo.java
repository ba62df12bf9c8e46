/*
 * Describes the export-KML tool to the map framework: its resource bundle, toolbar icon, settings
 * customizer, name and toolbar group. It is offered only in the advanced navigator, and
 * getMapToolClass names the tag class that renders it.
 */
package com.obbelio.map.tools.exportkml;

import com.obbelio.map.tools.AbstractMapToolInfo;

import java.util.ResourceBundle;

public class ExportKmlMapToolInfo extends AbstractMapToolInfo {

	private ResourceBundle rb;
	
	
	public ExportKmlMapToolInfo() {
		bundleName="com.obbelio.map.tools.exportkml.client.exportkml";
		iconPath = "js/openlayers/skin/base/images/tools/googleearth.png";
		customizerClass=ExportKmlCustomizer.class;
		name="exportkml";
		canDisplayLayers=false;
		canBeUsedInBaseNavigator=false;
		canBeUsedInAdvancedNavigator=true;
		toolbar="tools";
		hide = false;
	}
    @Override
    public Class getMapToolClass() {
        return ExportKmlMapToolTag.class;
    }
   
}
