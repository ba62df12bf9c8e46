/*
 * Supplies the client live cursor control name and an initialisation object holding the tool's
 * style class, its name as id and its tooltip text as title.
 */
package com.obbelio.map.tools.cursor;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CursorToolTag extends AbstractMapTool {
	private static final Log log = LogFactory
			.getLog(CursorToolTag.class);

	@Override
	public String getOLControlName() {
		return "Obbelio.Control.OptionCursorLive";
	}

	@Override
	public String getOLControlInitObject() {
		// String.valueOf makes a null setting appear as the quoted text "null".
		String sReturn = "{ displayClass: "
				+ JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," 
				+ "id: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," 
				+ "title: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())); 
				
		sReturn += " }";

		return sReturn;
	}
}
