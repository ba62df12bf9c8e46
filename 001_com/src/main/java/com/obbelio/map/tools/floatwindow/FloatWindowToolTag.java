/*
 * Gives the client a control name and a script object literal for a generic button that opens a
 * separate window. The button's title, display class and id come from the inherited tool info.
 */
package com.obbelio.map.tools.floatwindow;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FloatWindowToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(FloatWindowToolTag.class);
	
	public String getOLControlName()
	{
		return "Obbelio.Control.Generic.SimpleButton";
	}
	
	/**
	 * Tooltip, display class and name are quoted as JSON strings. The button opens clone.do in an
	 * 800x600 window.
	 */
	public String getOLControlInitObject()
	{
		// String.valueOf turns a null field into the text "null" before quoting. The url value is
		// a script expression joining baseHREF with a relative path, so it is deliberately left
		// unquoted.
		return "{"+
		"title: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+", "+
		"displayClass: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+", "+
		"id: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+", "+
		"windowsParams: 'width=800,height=600,menubar=no,resizable', "+
		"url: baseHREF+'ui/base/floatWindow/clone.do', "+
		"addParam: true"+
		"}";
	}
}
