/*
 * Names the OpenLayers drill-down control and builds the JavaScript object literal that
 * initialises it from the tool's tooltip, display class and name plus a workspace initWithZoom
 * setting.
 */
package com.obbelio.map.tools.drilldown.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Map tool backed by the OpenLayers Obbelio.Control.DrillDown control.
 */
public class DrilldownToolTag extends AbstractMapTool {
	private static final Log log = LogFactory.getLog(DrilldownToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.DrillDown";
	}

	@Override
	public String getOLControlInitObject() {
		// The value is spliced in unquoted, so the property must hold a script literal such as
		// true; when the property is unset the object gets initWithZoom: false.
		String initWithZoom = getWorkspace().getProperties().getProperty(
				"com.obbelio.map.tools.drilldown.server.initWithZoom", "false");
		return "{title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " + "displayClass: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " + "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ", "
				+ "initWithZoom: " + initWithZoom + "}";
	}

}
