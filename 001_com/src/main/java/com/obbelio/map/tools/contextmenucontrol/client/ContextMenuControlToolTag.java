/*
 * Supplies the client context menu control name and its initialisation object, built from the
 * tool's tooltip text, style class and name.
 */
package com.obbelio.map.tools.contextmenucontrol.client;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Menu OL tool tag.<br>
 * 
 */
public class ContextMenuControlToolTag extends AbstractMapTool {
	private static final Log log = LogFactory
			.getLog(ContextMenuControlToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.ContextMenuControl";
	}

	@Override
	public String getOLControlInitObject() {
		// Unlike the other fields, initActivate is a literal true rather than a configured value,
		// so it is the same for every instance.
		return "{title: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", "
				+ "displayClass: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", "
				+ "id: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + ","
				+ "initActivate:true"
				+ "}";
	}

}
