/*
 * Rolls the map view up one drilldown level and sends the resulting bounds back as JSON. execute
 * finds the DrilldownManager among the map's operators and asks it to roll up. If that works, it
 * applies the manager's next bounds to the map. It records zoom, center and bounds before and
 * after the change and fires them as a "zoom" property change.
 */
package com.obbelio.map.tools.drilldown;

import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.Operators;
import com.obbelio.map.tools.AbstractToolAction;
import com.obbelio.map.tools.drilldown.server.DrilldownManager;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class RollupToolBean extends AbstractToolAction {
	private static final Log log = LogFactory.getLog(RollupToolBean.class);

	/**
	 * Operators are scanned in iteration order and the first DrilldownManager wins; if none is
	 * registered the NullPointerException is wrapped by execute in a MapException.
	 */
	public DrilldownManager getDrilldownManager(MapWrapper mapWrapper) {
		Operators operators = mapWrapper.getOperators();
		for (Iterator it = operators.iterator(); it.hasNext();) {
			Object o = it.next();
			if (o instanceof DrilldownManager) {
				return (DrilldownManager) o;
			}
		}
		throw new NullPointerException("DrilldownManager object not found!");
	}

	public ActionForward execute(MapParam mp, HttpServletRequest request, HttpServletResponse response) throws Exception {

		try {

			String mapInstanceKey = mp.mapInstanceKey;
			MapWrapper mapWrapper = mp.mapWrapper;
			MapJ mapJ = mapWrapper.getMapJ();

			try {

				// take the distance units from the workspace geoset
				LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
				mapJ.setDistanceUnits(distanceUnit);
				// The same call is repeated before the new view is read, so old and new values are
				// taken under one coordinate system.
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				Double oldZoom = new Double(mapWrapper.getMapJ().getZoom());
				DoublePoint oldCenter = mapWrapper.getMapJ().getCenter();
				DoubleRect oldBounds = mapWrapper.getMapJ().getBounds();

				DrilldownManager drilldownManager = getDrilldownManager(mapWrapper);
				int error = drilldownManager.rollup(mapWrapper);
				// Any other code, such as MAXIMUM_LEVEL, leaves the bounds unchanged, so the reply
				// below reports the current view.
				if (error == DrilldownManager.NO_ERROR) {
					DoubleRect doubleRect = drilldownManager.getNextBounds();
					mapWrapper.getMapJ().setBounds(doubleRect);
				}

				response.setContentType("application/json");
				// Produces a body like {"xmin": 0.0, "ymin": 0.0, "xmax": 10.0, "ymax": 5.0},
				// written before listeners are notified.
				response.getWriter().println("{\"xmin\": " + mapWrapper.getMapJ().getBounds().xmin + ", \"ymin\": "
						+ mapWrapper.getMapJ().getBounds().ymin + ", \"xmax\": " + mapWrapper.getMapJ().getBounds().xmax
						+ ", \"ymax\": " + mapWrapper.getMapJ().getBounds().ymax + "}");

				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				Double newZoom = new Double(mapWrapper.getMapJ().getZoom());
				DoublePoint newCenter = mapWrapper.getMapJ().getCenter();
				DoubleRect newBounds = mapWrapper.getMapJ().getBounds();
				// Listeners receive three-element arrays ordered zoom, center, bounds for both old
				// and new values.
				mapWrapper.firePropertyChange("zoom", new Object[] { oldZoom, oldCenter, oldBounds }, new Object[] { newZoom,
						newCenter, newBounds });
				// A null forward is returned because the response body has already been written.
				return null;

			} catch (Exception e) {
				// Any failure after the wrapper is obtained is reported with the workspace key
				// attached.
				throw new MapException(mapWrapper.getWorkspace().getKey(), e);
			}

		} catch (Exception e) {
			// Logs every failure, including a wrapped MapException, before rethrowing it
			// unchanged.
			log.error(e);
			throw e;
		}

	}

}
