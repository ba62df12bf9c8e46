/*
 * Turns the request parameters initialX, initialY, lastX and lastY into points (x1, y1) and (x2,
 * y2), and wraps them with mapParam in a ZoomOutCommand. It runs that command through the shared
 * MapCommandController and answers with getMapImageForward(mapParam).
 */
package com.obbelio.map.tools.nav;

import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.tools.AbstractToolAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;

public class ZoomOutToolAction extends AbstractToolAction 
{
	@Override
	public ActionForward execute(MapParam mapParam, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		String initialX = request.getParameter("initialX");
		String initialY = request.getParameter("initialY");
		String lastX = request.getParameter("lastX");
		String lastY = request.getParameter("lastY");
		
	    // A value such as "12.5" parses to 12.5, while an absent or non-numeric parameter makes
	    // this line throw, so no command is executed.
	    double x1 = (new Double(initialX)).doubleValue();
	    double y1 = (new Double(initialY)).doubleValue();
	    double x2 = (new Double(lastX)).doubleValue();
	    double y2 = (new Double(lastY)).doubleValue();
	    
	    ZoomOutCommand cmd = new ZoomOutCommand(mapParam, x1, y1, x2, y2);
	    
	    MapCommandController.getMapController().execute(cmd);
	    
	    return getMapImageForward(mapParam);
	}
}
