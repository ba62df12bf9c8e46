package com.obbelio.map.tools.nv;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This provides access to dynamic info about the CaptureNameViewMapTool.
 */
public class CaptureNameViewToolTag extends AbstractMapTool{

	private static final Log log = LogFactory.getLog(CaptureNameViewToolTag.class);

	/**
	 * @return the name of the javascript control
	 */
	@Override
	public String getOLControlName() {
		return "Obbelio.Control.Generic.SimpleButton"; 
	}

	/**
	 * Builds the object used to initialize the javascript control.
	 * @return a json string for 'SimpleButton' 
	 */
	@Override
	public String getOLControlInitObject() {
		StringBuilder sb=new StringBuilder();

		sb.append("{");
		sb.append("title: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))).append(", ");
		sb.append("displayClass: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))).append(", ");
		sb.append("id: ").append(JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))).append(", ");

		sb.append("windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', ");
		sb.append("url: baseHREF+'app/tools.nv.server./CaptureNameViewPage', ");
		sb.append("addParam: true}");

		return sb.toString();	
	}

}
