/*
 * Builds the client control name and the JavaScript object literal that sets up a button opening
 * the session info page in a popup window.
 */
package com.obbelio.map.tools.session;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionInfoToolTag extends AbstractMapTool{
    
	private static final Log log = LogFactory.getLog(SessionInfoToolTag.class);

    public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton";
    }

	public String getOLControlInitObject(){
		StringBuilder sb = new StringBuilder();
			// String.valueOf turns a null tool field into the text "null" before JSONUtils.quote
			// escapes it, and the page URL is joined to the client's baseHREF variable when the
			// script runs.
			sb.append("{title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ")
				.append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ")
				.append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ")
				.append("windowsParams: 'menubar=no,resizable,scrollbars=no,width=530,height=300', ") 
				.append("url: baseHREF+'ui/base/pub/session/SessionInfo.jsp', ")
			.append("addParam: true}");
			
		return sb.toString();
	}
	
}
