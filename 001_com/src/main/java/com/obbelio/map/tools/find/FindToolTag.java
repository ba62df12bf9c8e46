/*
 * Map tool that shows the find button as a generic client-side button control.
 * getOLControlInitObject builds the control's JavaScript init object from the tool info's tooltip,
 * display class and name, each JSON-quoted. It adds a fixed popup window size and the Find.jsp URL
 * relative to baseHREF.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FindToolTag extends AbstractMapTool {
	private static final Log log = LogFactory.getLog(FindToolTag.class);

	public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton";
	}

	public String getOLControlInitObject() {
		// String.valueOf turns a null value into the text "null" before quoting.
		return "{title: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+", " +
				"displayClass: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+", " +
				"id: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+", " +
				"windowsParams: 'menubar,resizable,width=500,height=550', " +
				"url: baseHREF+'ui/base/pub/find/Find.jsp', " +
				"addParam: true}";
	}
}
