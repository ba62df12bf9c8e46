/*
 * Describes an overview map control for the client: it returns the JavaScript control class name
 * and builds an init object literal from the tool's display class, name (used as id) and tooltip
 * (used as title).
 */
package com.obbelio.map.tools.overviewsimple;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

public class OverviewSimpleMapTool extends AbstractMapTool {

	public OverviewSimpleMapTool()
	{
		super();
	}

	public String getOLControlName() {
		return "Obbelio.Control.OverviewControl";
	}

	public String getOLControlInitObject() {

		// Each value passes through JSONUtils.quote, so quotes and backslashes inside it are
		// escaped in the object literal.
		String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ",";
		sReturn += "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ",";
		sReturn += "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()));
		

		sReturn += " }";

		return sReturn;
	}
	
}
