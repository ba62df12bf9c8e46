package com.obbelio.map.tools.layerssimple;

import com.obbelio.map.tools.AbstractMapTool;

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
		// This yields a JavaScript object literal like { displayClass: '...',id: '<tool
		// name>',title: '...' }. The closing brace is added on the next line.
		String sReturn = "{ displayClass: '" + super.getMapToolInfo().getDisplayClass() + "'," + "id: '"
				+ super.getMapToolInfo().getName() + "'," + "title: '" + super.getMapToolInfo().getTooltipText()
				+ "'";
		sReturn += " }";
		return sReturn;
	}
}
