/*
 * Renders the context menu as the OpenLayers control Obbelio.Control.ContextMenuControl, with an
 * init object holding the tool's tooltip, display class and name.
 */
package com.obbelio.map.tools.contextmenucontrol.client;

import com.obbelio.map.tools.AbstractMapTool;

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
		// initActivate is passed as true to the client control.
		return "{title: '"
				+ super.getMapToolInfo().getTooltipText() + "', "
				+ "displayClass: '"
				+ super.getMapToolInfo().getDisplayClass() + "', "
				+ "id: '"
				+ super.getMapToolInfo().getName() + "',"
				+ "initActivate:true"
				+ "}";
	}

}
