/*
 * Names the client control for the overview tool and builds its init object from the tool info's
 * tooltip, display class and name.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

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
		// String.valueOf turns a null field into the text "null" before quoting, so the literal
		// stays well formed.
		return "{" +
			"title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + ", " +
			"displayClass: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + ", " +
			"id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) +
		"}";
	}
}
