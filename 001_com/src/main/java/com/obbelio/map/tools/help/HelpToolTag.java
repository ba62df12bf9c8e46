/*
 * Names a generic button control and builds its script init object, which opens the help pages in
 * a new window sized by windowsParams. The title, display class and id are read from the inherited
 * tool info.
 */
package com.obbelio.map.tools.help;

import com.obbelio.map.tools.AbstractMapTool;

import net.sf.json.util.JSONUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HelpToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(HelpToolTag.class);
	
	public String getOLControlName()
	{
		return "Obbelio.Control.Generic.SimpleButton";
	}
	
	/**
	 * Tooltip, class and name are quoted as JSON strings. The button opens the help index at
	 * 780x550.
	 */
	public String getOLControlInitObject()
	{
		// As in the other button tools, a null info field becomes "null" through String.valueOf.
		// baseHREF stays an unquoted expression for the page script to resolve.
		return "{"+
		"title: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getTooltipText()))+", "+
		"displayClass: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getDisplayClass()))+", "+
		"id: "+JSONUtils.quote(String.valueOf(super.getMapToolInfo().getName()))+", "+
		"windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', "+
		"url: baseHREF+'ui/custom/navigator/doc/index.jsp', "+
		"addParam: true"+
		"}";
	}
}
