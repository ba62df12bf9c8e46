/*
 * Supplies the client-side control class name for the overview tool, plus an object-literal string
 * built from the tool info's tooltip, display class and name, in the form `{title: '...',
 * displayClass: '...', id: '...'}`.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OverviewToolTag extends AbstractMapTool {

    private static final Log log = LogFactory.getLog(OverviewToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.OverviewEmbed";
	}

	@Override
	public String getOLControlInitObject() {
		return "{" +
			"title: " + "'" + super.getMapToolInfo().getTooltipText() + "', " +
			"displayClass: " + "'" + super.getMapToolInfo().getDisplayClass() + "', " +
			"id: " + "'" + super.getMapToolInfo().getName() + "'" +
		"}";
	}
}
