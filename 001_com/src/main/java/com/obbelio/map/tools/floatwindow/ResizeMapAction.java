/*
 * Resizes the map image of a floating window while keeping its view. The current zoom, center and
 * bounds are saved, the device bounds are set to the requested width and height, and the saved
 * zoom and center are applied again, so only the visible extent changes. Listeners on the wrapper
 * then get a resize event whose old and new values are each arrays of zoom, center and bounds.
 */
package com.obbelio.map.tools.floatwindow;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class ResizeMapAction extends MapAction
{
	private static final Log log = LogFactory.getLog(ResizeMapAction.class);

	public String process(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, MapWrapper mapWrapper) throws IOException, ServletException
	{
		try
		{
			// Retrieve the MapJ object from the MapWrapper
			MapJ mapJ = mapWrapper.getMapJ();
			// Sets the numeric coordinate system to the display one, so the zoom and center read
			// here and restored below are in the same units.
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
			// Keep the old zoom, center and bounds
			Double oldZoom = new Double(mapJ.getZoom());
			DoublePoint oldCenter = mapJ.getCenter();
			DoubleRect oldBounds = mapJ.getBounds();
			// Parse the x,y parameters
			Double.valueOf(request.getParameter("x1")).doubleValue();
			Double.valueOf(request.getParameter("y1")).doubleValue();
			Double.valueOf(request.getParameter("x2")).doubleValue();
			Double.valueOf(request.getParameter("y2")).doubleValue();
			
			double height = Double.valueOf(request.getParameter("height")).doubleValue();
			double width = Double.valueOf(request.getParameter("width")).doubleValue();

			// With width 800 and height 600, the device rectangle runs from (0, 0) to (800, 600).
			DoubleRect myBounds = new DoubleRect(0, 0, width, height);
			mapJ.setDeviceBounds(myBounds);
			// Reaffecting value to the mapJ object
			mapJ.setZoomAndCenter(oldZoom, oldCenter);
			// Put updated values
			Double newZoom = new Double(mapJ.getZoom());
			DoublePoint newCenter = mapJ.getCenter();
			DoubleRect newBounds = mapJ.getBounds();
			mapWrapper.firePropertyChange("resize", new Object[]{oldZoom, oldCenter, oldBounds}, new Object[]
			{newZoom, newCenter, newBounds});
		}
		catch(Exception e)
		{
			log.error("", e);
		}
		// This script is returned even after an exception was logged above.
		return "parent.toolbars.refreshMap();";
	}
}
