/*
 * Describes the client-side control for the zoom-in tool. It gives the control's name and a JSON
 * init object built from the tool info's display class, name and tooltip text.
 */
package com.obbelio.map.tools.nav.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZoomInToolTag extends AbstractMapTool {

	private static final Log log = LogFactory.getLog(ZoomInToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.ZoomInButton"; 
	}
	
	@Override
	public String getOLControlInitObject() {
		JSONObject obj = new JSONObject();
		// The JSON object's keys are displayClass, id and title, with id taken from the tool's
		// name.
		obj.put("displayClass", super.getMapToolInfo().getDisplayClass());
		obj.put("id", super.getMapToolInfo().getName());
		obj.put("title", super.getMapToolInfo().getTooltipText());
		return obj.toString();
	}
	

}
