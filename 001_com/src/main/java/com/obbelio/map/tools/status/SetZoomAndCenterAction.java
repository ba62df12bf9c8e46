/*
 * Moves the wrapper's map to a zoom and a longitude/latitude center taken from the request, fires
 * a "zoom" property change with the old and new zoom, center and bounds, and returns a JavaScript
 * snippet for the calling page. The distance units and numeric coordinate system are changed only
 * around the move. They are set back to the geoset's display unit and display coordinates before
 * the new values are read, so old and new values match.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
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

/**
 * Use for setting initial zoom and center in Javascript. This fires the "zoom" property change and so
 * all listeners will be notified.
 */
public class SetZoomAndCenterAction extends MapAction {

	private static final Log log = LogFactory
			.getLog(SetZoomAndCenterAction.class);

	public SetZoomAndCenterAction() {
		super();
	}

	public String process(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response,
			MapWrapper mapWrapper) throws IOException, ServletException {
		MapJ mapJ = mapWrapper.getMapJ();

		LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper
				.getWorkspace().getGeoset().getDisplayDistanceUnit());
		mapJ.setDistanceUnits(distanceUnit);
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

		try {
			Double oldZoom = new Double(mapJ.getZoom());
			DoublePoint oldCenter = mapJ.getCenter();
			DoubleRect oldBounds = mapJ.getBounds();
			double zoom = Double.valueOf(request.getParameter("zoom"))
					.doubleValue();
			double longitude = Double.valueOf(
					request.getParameter("longitude")).doubleValue();
			double latitude = Double
					.valueOf(request.getParameter("latitude")).doubleValue();
			// The center is read as datumless longitude/latitude and the zoom in kilometres,
			// whatever the geoset's own display settings are.
			mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
			mapJ.setDistanceUnits(LinearUnit.kilometer);
			DoublePoint dp = new DoublePoint(longitude, latitude);
			mapJ.setZoomAndCenter(zoom, dp);
			mapJ.setDistanceUnits(distanceUnit);
			mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
			Double newZoom = new Double(mapJ.getZoom());
			DoublePoint newCenter = mapJ.getCenter();
			DoubleRect newBounds = mapJ.getBounds();
			mapWrapper.firePropertyChange("zoom",
					new Object[] { oldZoom, oldCenter, oldBounds },
					new Object[] { newZoom, newCenter, newBounds });
		} catch (Exception e) {
			// Any failure here, such as a missing or non-numeric parameter, is only logged, and
			// the refresh script is still returned.
			log.error(e);
		}
		// The parent page refreshes its map only when its remote script queue is empty.
		return "if(parent.remoteScriptQueue.length==0)"
				+ "{parent.toolbars.refreshMap()}";

	}

}
