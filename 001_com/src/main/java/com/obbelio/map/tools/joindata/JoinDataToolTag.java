/*
 * Gives the client the configuration for a button control that opens the join data form in a popup
 * window.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinDataToolTag extends AbstractMapTool {
	

	private static final Log log = LogFactory.getLog(JoinDataToolTag.class);
	
	
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton";
	}

	/**
	 * title, displayClass and id come from the tool info. The url is a client expression that is
	 * added to the baseHREF variable, so it is not quoted.
	 */
	@Override
	public String getOLControlInitObject() {
		// Values are quoted as JSON strings. The button opens the join form in a 780x550 window.
		return new StringBuilder()
				
				.append("{")
				
				.append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")

				 .append("displayClass: ").append(
						JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ")
				
				.append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ")
				
				.append("windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', ")
				
				.append("url: baseHREF+'ui/base/pub/joindata/form.do?start=true', ")
					
				.append("addParam: true}")
				
				.toString();
	}
			
	

}
