/*
 * Answers a cursor information request for one map instance with XML describing the current view:
 * the coordinates of the four screen edge midpoints, the center rounded to pixel resolution, the
 * screen size in pixels and the unit labels. The geoset's display units set the MapJ distance
 * units and choose between the display projection and longitude and latitude.
 */
package com.obbelio.map.tools.cursor;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * An action to calculate the cursor informations 
 * 
 */
public class CursorInfoAction extends Action { 
	private static final Log log = LogFactory
			.getLog(CursorInfoAction.class);
	

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		String mapInstanceKey = request
				.getParameter("mapInstanceKey");
		// This lookup sits outside the try block, so an exception here propagates to the framework
		// rather than becoming a 500 response.
		MapWrapper mapWrapper = MapStore
				.getMapWrapper(mapInstanceKey);
		try {

		String displayDistanceUnit = mapWrapper.getWorkspace().getGeoset()
				.getDisplayDistanceUnit();
		LinearUnit distanceUnit = UnitFactory
				.createLinearUnit(displayDistanceUnit);
		MapJ mapJ = mapWrapper.getMapJ();
		mapJ.setDistanceUnits(distanceUnit);
		
		String zoom = "";
		String coordsysUnit = "";
		String displayXYUnit = mapWrapper.getWorkspace().getGeoset()
				.getDisplayXYUnit();
		// ResourceBundle.getBundle throws NullPointerException when the session has no preferred
		// locale; the catch below turns that into a 500 response.
		ResourceBundle rb = ResourceBundle.getBundle(
				"com.obbelio.map.tools.status.LocaleStrings",
				(Locale) request.getSession().getAttribute("preferredLocale"));

		// Only "m", in any case, selects the display coordinate system and metres; every other
		// value falls back to datumless longitude and latitude in degrees.
		if (displayXYUnit.equalsIgnoreCase("m")) {
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
			coordsysUnit = rb.getString("zoomandcenter.coordsys.meters");
		} else {
			mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
			coordsysUnit = rb.getString("zoomandcenter.coordsys.degrees");
		}

		double coord = 0;
		double coordMin = 0;
		double coordMax = 0;
		double pixelValue = 0;
		int pixels = 0;

		String xPixelValue = (int) mapJ.getDeviceBounds().width() + "";
		String yPixelValue = (int) mapJ.getDeviceBounds().height() + "";

		coordMin = mapJ.getBounds().xmin;
		coordMax = mapJ.getBounds().xmax;
		pixels = (int) mapJ.getDeviceBounds().width();
		String centerX = rounbyByPixel(mapJ.getCenter().x, coordMin, coordMax,
				pixels);

		coordMin = mapJ.getBounds().ymin;
		coordMax = mapJ.getBounds().ymax;
		pixels = (int) mapJ.getDeviceBounds().height();
		String centerY = rounbyByPixel(mapJ.getCenter().y, coordMin, coordMax,
				pixels);

		// Each point sits at the middle of one screen edge, with x running from 0 to width and y
		// from 0 to height.
		DoublePoint centerLeft = mapJ
				.transformScreenToNumeric(new DoublePoint(0, mapJ
						.getDeviceBounds().height() / 2));
		DoublePoint centerRight = mapJ.transformScreenToNumeric(new DoublePoint(
				mapJ.getDeviceBounds().width(),
				(mapJ.getDeviceBounds().height() / 2)));
		DoublePoint centerTop = mapJ
				.transformScreenToNumeric(new DoublePoint(
						(mapJ.getDeviceBounds().width() / 2), 0));
		DoublePoint centerBottom = mapJ.transformScreenToNumeric(new DoublePoint(
				(mapJ.getDeviceBounds().width() / 2),
				mapJ.getDeviceBounds().height()));

		// Result XML
		String output = "<response>" + 
		"<centerLeftX>" + centerLeft.x + "</centerLeftX>" +
		"<centerLeftY>" + centerLeft.y + "</centerLeftY>" + 
		"<centerRightX>" + centerRight.x + "</centerRightX>" + 
		"<centerRightY>" + centerRight.y + "</centerRightY>" +
		"<centerTopX>" + centerTop.x + "</centerTopX>" +
		"<centerTopY>" + centerTop.y + "</centerTopY>" +
		"<centerBottomX>" + centerBottom.x + "</centerBottomX>"+
		"<centerBottomY>" + centerBottom.y + "</centerBottomY>" +
		"<centerX>" + centerX + "</centerX>" + 
		"<centerY>" + centerY + "</centerY>" + 
		"<xPixelValue>" + xPixelValue + "</xPixelValue>" + 
		"<yPixelValue>" + yPixelValue + "</yPixelValue>" + 
		"<coordsysUnit>" + coordsysUnit + "</coordsysUnit>" + 
		"<displayXYUnit>" + displayXYUnit + "</displayXYUnit>" + 
		"</response>";
		
		// The XML is written directly; returning null tells Struts no forward is needed.
		response.setContentType("text/xml");
		response.getOutputStream().println(output);

		} catch (Exception ex) {
			log.error("", ex);
			// Once output has been sent the status can no longer change, so the error is only
			// logged.
			if (!response.isCommitted()) {
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}

		return null;
	}

	/**
	 * Truncates coord to a power-of-ten step derived from one pixel's size. A 1000 m span over 500
	 * pixels gives dx 2, a 0, and 652341.78 becomes "652341"; 0.5 degrees over 1000 pixels gives
	 * dx 0.0005, a -3, and 2.34567 becomes "2.345".
	 */
	String rounbyByPixel(double coord,double coordMin,double coordMax,int pixels)
	{
		double dx = (coordMax - coordMin) / pixels;
		// The int cast truncates toward zero, so log10 values of -3.3 and 3.7 give -3 and 3.
		double a = (int) (Math.log(dx) / Math.log(10));
		double cx = ((long) (coord / Math.pow(10, a))) * Math.pow(10, a);
		BigDecimal bigDecimal = new BigDecimal(cx);
		// A negative exponent keeps that many decimal places; otherwise no decimals are shown.
		if (a < 0) {
			bigDecimal = bigDecimal.setScale((int) -a, BigDecimal.ROUND_HALF_UP);
		} else {
			bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
		return bigDecimal.toString();
	}

}
