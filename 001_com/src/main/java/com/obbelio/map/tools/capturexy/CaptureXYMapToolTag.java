/*
 * Supplies the client map control name and its JSON-like initialisation object for the point
 * capture tool, taking title, style class and id from the tool's configuration.
 */
package com.obbelio.map.tools.capturexy;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The CaptureXY tool tag object. The associated Open Layers control is
 * Obbelio.Control.Generic.SimpleClickButton.
 * 
 */
public class CaptureXYMapToolTag extends AbstractMapTool {
	private static final Log log = LogFactory
			.getLog(CaptureXYMapToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleClickButton";
	}

	@Override
	public String getOLControlInitObject() {
		String target = getWorkspace().getProperty("com.obbelio.map.tools.capturexy.target","");
		String id = super.getMapToolInfo().getName();
		// A non-empty workspace property replaces the tool name as the control id; the empty
		// default keeps the name.
		if (target.length()>0){
			id = target;
		}
		// String.valueOf turns a null setting into the text "null" before quoting; baseHREF stays
		// unquoted so the client script resolves it.
		return "{title: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", "
				+ "displayClass: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", "
				+ "id: "
				+ JSONUtils.quote(String.valueOf(id)) + ", "
				+ "url: baseHREF+'ui/custom/navigator/js/capturexy/jump.do', "
				+ "addParam: true"
				+ "}";

	}
}
