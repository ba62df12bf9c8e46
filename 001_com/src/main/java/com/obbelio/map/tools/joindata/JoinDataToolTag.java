/*
 * Renders the join-data tool as a generic simple-button OpenLayers control. The init object is a
 * JavaScript literal that takes its title, display class and id from the tool info, and opens the
 * join form URL with "start=true" in a popup window of the given size.
 */
package com.obbelio.map.tools.joindata;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JoinDataToolTag extends AbstractMapTool {
	

	private static final Log log = LogFactory.getLog(JoinDataToolTag.class);
	
	
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton";
	}

	@Override
	public String getOLControlInitObject() {
		// Values are appended between single quotes without escaping, so a quote in the tooltip
		// text would end the string literal early.
		return new StringBuilder()
				
				.append("{")
				
				.append("title: '").append(super.getMapToolInfo().getTooltipText()).append("', ")

				 .append("displayClass: '").append(
						super.getMapToolInfo().getDisplayClass()).append("', ")
				
				.append("id: '").append(super.getMapToolInfo().getName()).append("', ")
				
				.append("windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', ")
				
				.append("url: baseHREF+'ui/base/pub/joindata/form.do?start=true', ")
					
				.append("addParam: true}")
				
				.toString();
	}
			
	

}
