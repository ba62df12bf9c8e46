/*
 * Recentres a map on a screen pixel while keeping its zoom, as a one-shot map command. Execute
 * converts the pixel to numeric map coordinates with MapJ and moves the centre there. It then
 * fires a "zoom" property change on the map wrapper, passing arrays of old and new zoom, centre
 * and bounds so listeners can compare the states.
 */
package com.obbelio.map.tools.nav;

import com.obbelio.map.navigator.controller.ModifyMapCommand;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public class RecenterCommand implements ModifyMapCommand {
	/**
	 * Set at the start of execute and reported by isDone; nothing resets it.
	 */
	boolean bDone = false; // on ne l'execute qu'une fois.

	AbstractToolAction.MapParam mapParam;
	
	double x;
	double y;

	/**
	 * Pixel coordinates arrive as ints and are widened to doubles for the DoublePoint.
	 */
	public RecenterCommand(AbstractToolAction.MapParam mapParam, int x, int y) {
		this.mapParam = mapParam;
		this.x = x;
		this.y = y;
	}

	@Override
	public void discard() {
		// This command doesn't support discard; any call throws.
		throw new RuntimeException(); // ne doit jamais etre appele.
	}

	/**
	 * Execution de la commande.
	 */
	@Override
	public void execute() throws Exception {
		bDone = true;

		DoublePoint screenPoint = new DoublePoint(x, y);

		String mapInstanceKey = mapParam.mapInstanceKey;
		MapWrapper mapWrapper = mapParam.mapWrapper;
		MapJ mapJ = mapParam.mapj;
		// Distance units and the numeric coordinate system are first set from the geoset's display
		// unit and the display coordinate system, so the transformed point and the recorded centre
		// and bounds are expressed in those terms.
		LinearUnit displayDistanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset()
				.getDisplayDistanceUnit());
		mapJ.setDistanceUnits(displayDistanceUnit);
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		// Captured before the move so the change event can carry both states.
		Double oldZoom = new Double(mapJ.getZoom());
		DoublePoint oldCenter = mapJ.getCenter();
		DoubleRect oldBounds = mapJ.getBounds();

		DoublePoint numericPoint = mapJ.transformScreenToNumeric(screenPoint);
		double zoom = mapJ.getZoom();
		// The current zoom is passed back unchanged, so only the centre moves.
		mapJ.setZoomAndCenter(zoom, numericPoint);
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		Double newZoom = new Double(mapJ.getZoom());
		DoublePoint newCenter = mapJ.getCenter();
		DoubleRect newBounds = mapJ.getBounds();

		mapWrapper.firePropertyChange("zoom", 
									new Object[] { oldZoom, oldCenter, oldBounds }, 
									new Object[] { newZoom, newCenter, newBounds });

	}

	@Override
	public String getMapInstanceKey() {
		return mapParam.mapInstanceKey;
	}

	@Override
	public boolean isDone() {
		return bDone;
	}
}
