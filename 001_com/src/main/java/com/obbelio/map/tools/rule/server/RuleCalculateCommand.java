/*
 * Computes the distance between two screen points of a map. The map's MapJ converts each pixel
 * position to map coordinates, and the distance is measured spherically in the geoset's display
 * distance unit. Callers set the wrapper and the four coordinates, call execute, then read
 * getDistance.
 */
package com.obbelio.map.tools.rule.server;

import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;

import java.rmi.RemoteException;

import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleCalculateCommand implements Command {
	
	
	private static final Log log = LogFactory.getLog(RuleCalculateCommand.class);
	
	
	private MapWrapper mapWrapper;
	
	private int x1;
	
	private int x2;
	
	private int y1;
	
	private int y2;
	
	private double distance;
	
	
	@Override
    public void execute() throws Exception {
		
		if (!isReadyToCallExecute()) {
			throw new ServletException("RuleCommand is not ready to execute");
		}
		
		DoublePoint point1 = new DoublePoint(x1, y1);
        DoublePoint point2 = new DoublePoint(x2, y2);
        
		// The unit is set on the wrapper's own MapJ, so it stays in effect for later use of that
		// map.
		LinearUnit linearUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
		MapJ mapJ = mapWrapper.getMapJ();
		mapJ.setDistanceUnits(linearUnit);
		
		try {
			
			// For example, (0,0) to (100,0) gives the ground distance covered by 100 pixels in the
			// map's current screen transform.
			distance = mapJ.sphericalDistance(mapJ.transformScreenToNumeric(point1), mapJ.transformScreenToNumeric(point2));
		}
		catch(Exception e) {
			
			log.error(e);
			// The cause is only logged; the RemoteException that is thrown carries no cause.
			throw new RemoteException("RuleCalculateCommand.execute");
		}
	}

	
	public double getDistance() {
		return distance;
	}


	@Override
    public boolean isReadyToCallExecute() {
		
		// Only the wrapper is required; coordinates that were never set stay 0.
		if (mapWrapper == null) {
			return false;
		}
		return true;
	}
	
	
	@Override
    public void reset() {
		
		// Clears only the wrapper; the coordinates and the last distance keep their values.
		this.mapWrapper = null;
	}
	
	
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
	
	
	public void setX1(int x) {
		this.x1 = x;
	}
	
	
	public void setX2(int x) {
		this.x2 = x;
	}

	
	public void setY1(int y) {
		this.y1 = y;
	}

	
	public void setY2(int y) {
		this.y2 = y;
	}
}
