/*
 * Tag for the zoom-to-entire-layer tool: it gives the name of the client-side OpenLayers control
 * and builds that control's JSON init string from the map tool info held by the superclass.
 */
package com.obbelio.map.tools.zoomentirelayer;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.JSONObject;

public class ZoomEntireLayerToolTag extends AbstractMapTool {
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.ZoomEntireLayer";
	}

	@Override
	public String getOLControlInitObject() {
		// Keys match what the client control reads: display class, id from the tool name, title
		// from the tooltip text, and the localized bundle as JSON.
		JSONObject obj = new JSONObject();
		obj.put("displayClass", super.getMapToolInfo().getDisplayClass());
		obj.put("id", super.getMapToolInfo().getName());
		obj.put("title", super.getMapToolInfo().getTooltipText());
		obj.put("bundle", super.getMapToolInfo().getBundleJSON());
		return obj.toString();
	}
}
