/*
 * Names the OpenLayers drill-up control and builds its init object literal from the tool's
 * tooltip, display class and name, each quoted as a JSON string.
 */
package com.obbelio.map.tools.drilldown.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RollupToolTag extends AbstractMapTool {
	private static final Log log = LogFactory.getLog(RollupToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.DrillUp";
	}

	@Override
	public String getOLControlInitObject() {
		// String.valueOf turns a null tooltip, class or name into the quoted text null instead of
		// failing.
		return "{title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " + "displayClass: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " + "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "}";
	}

}
