/*
 * Configures one history control that carries both back and forward buttons. The back fields come
 * from this tool's info, and the forward fields from a freshly built ForwardMapToolInfo. A
 * workspace property decides whether the forward half stays enabled, and ForwardToolTag reads a
 * matching property for the back half.
 */
package com.obbelio.map.tools.history;

import com.obbelio.map.tools.AbstractMapTool;
import com.obbelio.map.tools.MapToolInfo;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BackToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(BackToolTag.class);

	public String getOLControlName()
	{
		return "Obbelio.Control.HistoryButtons";
	}

	public String getOLControlInitObject()
	{
		// Only the locale is copied to the forward info before its tooltip, name and display class
		// are read.
		MapToolInfo forwardMapToolInfo = new ForwardMapToolInfo();

		forwardMapToolInfo.setLocale(super.getMapToolInfo().getLocale());


		// The forward half is suppressed only when the property is missing or exactly "false". Any
		// other value, such as "true" or "yes", leaves "forward: false" out of the object.
		return "{" + "titleback: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText())) + "," + "titleforward: " + JSONUtils.quote(String.valueOf(forwardMapToolInfo.getTooltipText())) + "," + "idback: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName())) + "," + "idforward: " + JSONUtils.quote(String.valueOf(forwardMapToolInfo.getName())) + ","

			+ "displayClassback: " + JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass())) + "," + "displayClassforward: " + JSONUtils.quote(String.valueOf(forwardMapToolInfo.getDisplayClass())) + ((getWorkspace().getProperty("tool.com.obbelio.map.tools.history.ForwardMapToolInfo.use", "false").equals("false")) ? ", forward: false" : "") + "}";
	}
}
