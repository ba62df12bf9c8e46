/*
 * Supplies a history control with only the forward button configured. When the workspace property
 * for the back tool is "true", both methods return null instead.
 */
package com.obbelio.map.tools.history;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ForwardToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(BackToolTag.class);
	
	public String getOLControlName()
	{
		// Only the exact value "true" gives null. A missing property defaults to "false" and keeps
		// the control name.
		if(getWorkspace().getProperty("tool.com.obbelio.map.tools.history.BackMapToolInfo.use", "false").equals("true"))
		{
			return null;
		}
		else
		{
			return "Obbelio.Control.HistoryButtons";
		}
	}
	
	public String getOLControlInitObject()
	{
		if(getWorkspace().getProperty("tool.com.obbelio.map.tools.history.BackMapToolInfo.use", "false").equals("true"))
		{
			return null;
		}
		else
		{
			// This mirrors BackToolTag's conditional "forward: false" flag, but here "back: false"
			// is always added.
			return "{"+
			"titleforward: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+","+
			"idforward: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+","+
			"displayClassforward: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+","+
			"back: false"+
			"}";
		}
	}
}
