/*
 * Supplies the client button that opens the navigator documentation page in a new window.
 */
package com.obbelio.map.tools.help;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HelpToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(HelpToolTag.class);
	
	public String getOLControlName()
	{
		return "Obbelio.Control.Generic.SimpleButton";
	}
	
	public String getOLControlInitObject()
	{
		// The result is a JavaScript object literal whose title, displayClass and id come from
		// this tool's info; the window is 780 by 550, resizable and scrollable, with no menu bar.
		String OLControlInitObject="{"+
		"title: '"+super.getMapToolInfo().getTooltipText()+"', "+
		"displayClass: '"+super.getMapToolInfo().getDisplayClass()+"', "+
		"id: '"+super.getMapToolInfo().getName()+"', "+
		"windowsParams: 'menubar=no,resizable,scrollbars,width=780,height=550', "+
		"url: baseHREF+'ui/custom/navigator/doc/index.jsp', "+
		"addParam: true"+
		"}";
		
		return OLControlInitObject;
	}
}
