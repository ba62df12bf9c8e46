/*
 * Supplies the client-side control name and a JavaScript object literal of settings for a street
 * view map tool, with the settings taken from the inherited map tool info.
 */
package com.obbelio.map.tools.streetview;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StreetViewToolTag extends AbstractMapTool {

	private final static Log log = LogFactory.getLog(StreetViewToolTag.class);

	public StreetViewToolTag() {
	}

	public String getOLControlName() {
		return "Obbelio.Control.StreetViewControl";
	}

	public String getOLControlInitObject() {
		StringBuilder initObject = new StringBuilder();

		// String.valueOf turns a null tooltip into the text null, which JSONUtils.quote then wraps
		// in quotes, so this field never ends up as a bare JSON null; the same holds for the next
		// two fields.
		initObject.append("{title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ");
		initObject.append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ");
		initObject.append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ");
		// The bundle is appended unquoted, so getBundleJSON must already return a valid JSON value
		// or the literal will not parse on the client.
		initObject.append("'bundle' : ").append(super.getMapToolInfo().getBundleJSON()).append("}");

		return initObject.toString();
	}

}
