package com.obbelio.map.tools.layerssimple;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

public class LayerControlSimpleMapTool extends AbstractMapTool {
	/**
	 * Renvoie la classe du contrôle OpenLayers.
	 */
	@Override
    public String getOLControlName() {
		return "Obbelio.Control.LightLayerControl";
	}

	/**
	 * Renvoie la chaîne utilisée pour initialiser le contrôle.
	 * 
	 * @return String
	 */
	@Override
    public String getOLControlInitObject() {
		// This yields a JavaScript object literal like { displayClass: "...",id: "<tool
		// name>",title: "..." }. The closing brace is added on the next line.
		String sReturn = "{ displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "id: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," + "title: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()));
		sReturn += " }";
		return sReturn;
	}
}
