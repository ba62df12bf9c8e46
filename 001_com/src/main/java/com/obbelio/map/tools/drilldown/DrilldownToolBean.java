/*
 * Handles a drilldown click on the map and answers with the resulting bounds as JSON. The click
 * pixel comes from the x and y parameters, defaulting to the device centre. The first
 * DrilldownManager among the map wrapper's operators then computes new bounds, which are applied
 * only when it returns 0. Zoom, centre and bounds are captured before and after, and a "zoom"
 * property change carrying both triples is fired.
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

public class DrilldownToolBean extends AbstractToolAction
{
    private static final Log log = LogFactory.getLog(DrilldownToolBean.class);  
    
    
    
	public String getParameterKey() {
		return "drilldown";
	}
    
	/**
	 * Gets the DrilldownManager among the operators of the MapWrapper
	 * 
	 * @param mapWrapper containing the operators
	 * 
	 * @return the DrilldownManager contained in the MapWrapper
	 * @throws NullPointerException if no DrilldownManager is found
	 */
	public DrilldownManager getDrilldownManager(MapWrapper mapWrapper) {
    	// This is a linear scan of the operators that returns the first DrilldownManager found. A
    	// NullPointerException signals that none is registered, and execute's error handling turns
    	// it into a MapException.
    	Operators operators = mapWrapper.getOperators();
    	Iterator it = operators.iterator();
    	
    	while(it.hasNext()) {
    		Object obj = it.next();
    		
    		if(obj instanceof DrilldownManager) {
    			return (DrilldownManager) obj;
    		}
    	}
    	
    	throw new NullPointerException("DrilldownManager object not found!");
	}
	
	/**
	 * Calls into drilldown manager to get it to zoom into the map
	 */
	@Override
	public ActionForward execute(AbstractToolAction.MapParam mapParam, 
			HttpServletRequest request, HttpServletResponse response) 
			throws Exception {
		try {
			String mapInstanceKey = mapParam.mapInstanceKey;
			MapWrapper mapWrapper = mapParam.mapWrapper;
			MapJ mapJ = mapParam.mapj;

			DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();

			// The cast applies to the width before the integer division, so an 800x600 device
			// gives a default click of (400, 300) and a width of 801 gives x = 400.
			int x = (int) rect.width() / 2;

			// A missing or non-numeric x throws inside parseInt, and the exception is swallowed so
			// the centre default stays. The same holds for y below.
			try {
				x = Integer.parseInt(request.getParameter("x"));
			} catch (Exception e) {
			}

			int y = (int) rect.height() / 2;
			try {
				y = Integer.parseInt(request.getParameter("y"));
			} catch (Exception e) {
			}

			try {
				// The distance unit and numeric coordinate system are set before the old values
				// are read and set again before the new ones. This keeps both snapshots in the
				// same units.
				LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper
						.getWorkspace().getGeoset().getDisplayDistanceUnit());
				mapJ.setDistanceUnits(distanceUnit);
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				// This snapshot is taken before the drilldown so listeners can compare it with the
				// state afterwards.
				Double oldZoom = new Double(mapWrapper.getMapJ().getZoom());
				DoublePoint oldCenter = mapWrapper.getMapJ().getCenter();
				DoubleRect oldBounds = mapWrapper.getMapJ().getBounds();

				// ---------------- Drilldown code starts here
				DrilldownManager drilldownManager = getDrilldownManager(mapWrapper);
				// A non-zero result leaves the bounds as they were, but the JSON below is still
				// written with the current bounds.
				int error = drilldownManager.drilldownAt(mapWrapper, x, y);

				if(error == 0) {
					// apply the bounds computed by the drilldown manager
					DoubleRect doubleRect = drilldownManager.getNextBounds();
					mapWrapper.getMapJ().setBounds(doubleRect);
				}
								
				// answer with the resulting map bounds as JSON
				response.setContentType("application/json");
                // The bounds are read four times from the same MapJ. The output looks like
                // {"xmin": 1.0, "ymin": 2.0, "xmax": 3.0, "ymax": 4.0}.
                response.getWriter().println("{\"xmin\": " + mapWrapper.getMapJ().getBounds().xmin + ", \"ymin\": " + 
                								mapWrapper.getMapJ().getBounds().ymin + ", \"xmax\": " + mapWrapper.getMapJ().getBounds().xmax + 
                								", \"ymax\": " + mapWrapper.getMapJ().getBounds().ymax + "}");

				// ---------------- Drilldown code ends here
				
				mapJ.setDistanceUnits(distanceUnit);
				mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
				Double newZoom = new Double(mapWrapper.getMapJ().getZoom());
				DoublePoint newCenter = mapWrapper.getMapJ().getCenter();
				DoubleRect newBounds = mapWrapper.getMapJ().getBounds();

				// Listeners receive both arrays in the same order: zoom, centre, bounds.
				mapWrapper.firePropertyChange("zoom", 
						new Object[] { oldZoom, oldCenter, oldBounds },
						new Object[] { newZoom, newCenter, newBounds });
			} catch (Exception e) {
				log.error("", e);
				// Failures are wrapped with the workspace key. The outer catch logs the wrapped
				// exception again and rethrows it unchanged.
				throw new MapException(mapWrapper.getWorkspace().getKey(), e);
			}
		} catch (Exception e) {
			log.error("", e);
			throw e;
		}

		// The response has already been written, so a null forward tells Struts not to forward
		// anywhere else.
		return null;
	}
}
