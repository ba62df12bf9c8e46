package com.obbelio.map.tools.layers.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Cet outil affiche un contrôle "Layers".
 */
public class LayersDialogToolTag extends AbstractMapTool {

    private static final Log log = LogFactory.getLog(LayersDialogToolTag.class);

	/**
	 * Renvoie la classe du contrôle OpenLayers.
	 */
	@Override
    public String getOLControlName() {
		return "Obbelio.Control.LayerControlButton";
	}

	/**
	 * Renvoie la chaîne utilisée pour initialiser le contrôle.
	 * 
	 * @return String
	 */
	@Override
    public String getOLControlInitObject() {
		// This builds a JavaScript object literal such as {title: "...", displayClass: "...", id:
		// "<tool name>",url: baseHREF+'ui/base/layers/LayerControl.jsp'}. baseHREF is left
		// unquoted so the page resolves it.
		StringBuilder sb = new StringBuilder();
		sb.append("{")
				.append("title: ")
				.append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")
				.append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ").append("id: ")
				.append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(",").append(
						"url: baseHREF+'ui/base/layers/LayerControl.jsp'").append("}");
		return sb.toString();
	}
}
