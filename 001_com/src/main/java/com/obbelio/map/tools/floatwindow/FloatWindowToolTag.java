/*
 * Supplies the client button that opens the floating-window clone page in a new 800 by 600 window.
 */
package com.obbelio.map.tools.floatwindow;

import com.obbelio.map.tools.AbstractMapTool;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FloatWindowToolTag extends AbstractMapTool
{
	private static final Log log = LogFactory.getLog(FloatWindowToolTag.class);
	
	public String getOLControlName()
	{
		return "Obbelio.Control.Generic.SimpleButton";
	}
	
	public String getOLControlInitObject()
	{
		// The result is a JavaScript object literal; the tool's tooltip, display class and name
		// are placed between single quotes, and the url is joined to the client's baseHREF.
		String OLControlInitObject="{"+
		"title: '"+super.getMapToolInfo().getTooltipText()+"', "+
		"displayClass: '"+super.getMapToolInfo().getDisplayClass()+"', "+
		"id: '"+super.getMapToolInfo().getName()+"', "+
		"windowsParams: 'width=800,height=600,menubar=no,resizable', "+
		"url: baseHREF+'ui/base/floatWindow/clone.do', "+
		"addParam: true"+
		"}";
		
		return OLControlInitObject;
	}
}
