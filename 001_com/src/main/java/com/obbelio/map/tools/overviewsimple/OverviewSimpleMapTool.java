/*
 * Describes the overview control to the client: a fixed JavaScript control name plus an
 * object-literal string holding the tool info's display class, name (as id) and tooltip text.
 */
package com.obbelio.map.tools.overviewsimple;

import com.obbelio.map.tools.AbstractMapTool;

public class OverviewSimpleMapTool extends AbstractMapTool {

	public OverviewSimpleMapTool()
	{
		super();
	}

	public String getOLControlName() {
		return "Obbelio.Control.OverviewControl";
	}

	public String getOLControlInitObject() {

		String sReturn = "{ displayClass: '" + super.getMapToolInfo().getDisplayClass() + "',";
		sReturn += "id: '" + super.getMapToolInfo().getName() + "',";
		sReturn += "title: '" + super.getMapToolInfo().getTooltipText() + "'";
		

		sReturn += " }";

		return sReturn;
	}
	
}
