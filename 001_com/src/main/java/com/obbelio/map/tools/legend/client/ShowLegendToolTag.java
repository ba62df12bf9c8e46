/*
 * Supplies, for a legend button tool, the client control name and a JavaScript object literal that
 * configures the button from the tool's map tool info.
 */
package com.obbelio.map.tools.legend.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

public class ShowLegendToolTag extends AbstractMapTool {
	/**
	 * Renvoie la classe du contrôle OpenLayers.
	 */
	@Override
    public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton";
	}

	/**
	 * Renvoie la chaîne utilisée pour initialiser le contrôle.
	 * 
	 * @return String
	 */
	@Override
    public String getOLControlInitObject() {
		// Produces { displayClass: "...",id: "...",windowsParams: '...', title: "...", url:
		// baseHREF+'ui/base/legend/LegendPage.jsp', addParam: true }, leaving baseHREF unquoted; a
		// null class, name or tooltip becomes the quoted text "null" through String.valueOf.
		String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "id: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," +
				"windowsParams: 'no,resizable,scrollbars,width=255,height=255', " + "title: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " + "url: baseHREF+'ui/base/legend/LegendPage.jsp', "
				+ "addParam: true";
		sReturn += " }";
		return sReturn;
	}
}
