/*
 * Zooms a map in for one user gesture given as two screen points, either to fit the dragged
 * rectangle or, for a small drag, to half the current zoom around the first point. The constructor
 * only stores the parameters, and execute does the work on the MapJ held in mapParam. Before the
 * change it reads the zoom, center and bounds, and afterwards it reads them again and fires a
 * "zoom" property change on the map wrapper with both sets. isDone reports whether execute has
 * started, and discard always throws.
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

public class ZoomInCommand implements ModifyMapCommand 
{
	/**
	 * Set at the start of execute, so it reads true even when execute throws later on.
	 */
	boolean bDone = false;
	
	double x1;
	double y1;
	double x2;
	double y2;

    AbstractToolAction.MapParam mapParam;

    /**
     * 
     * @param x1 initial X screen coordinate
     * @param y1 initial Y screen coordinate
     * @param x2 last X screen coordinate
     * @param y2 last Y screen coordinate
     */
    public ZoomInCommand( AbstractToolAction.MapParam mapParam, double x1, double y1, double x2, double y2) 
	{
        this.mapParam = mapParam;
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}
	
	@Override
	public void discard() 
	{
		// a zoom in can't be discarded
		throw new RuntimeException();

	}

	@Override
	public void execute() throws Exception 
	{
        bDone = true;

        MapJ mapJ = mapParam.mapj;
        MapWrapper mapWrapper = mapParam.mapWrapper;

		// The distance unit comes from the workspace geoset's display unit, so old and new zoom
		// values are in the same unit.
		LinearUnit lu = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
		mapJ.setDistanceUnits(lu);
		// With the numeric system set to the display system, the screen-to-numeric transforms
		// below return display coordinates.
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		
        Double oldZoom = new Double(mapJ.getZoom());
        DoublePoint oldCenter = mapJ.getCenter(); 
        DoubleRect oldBounds = mapJ.getBounds(); 


		// A move of more than 3 pixels on either axis counts as a rectangle, so (10,10) to (12,13)
		// takes the point branch.
		if ((Math.abs(x2-x1) > 3) ||
			(Math.abs(y2-y1) > 3) )
		{
			DoubleRect myBounds = new DoubleRect( x1, y1, x2, y2);
			myBounds = mapJ.transformScreenToNumeric(myBounds);
			mapJ.setBounds(myBounds);
		}
		else
		{
			DoublePoint screenPoint = new DoublePoint(x1, y1);
			DoublePoint numericPoint = mapJ.transformScreenToNumeric(screenPoint);
			double zoom = mapJ.getZoom();
			// Halves the zoom, for example from 1000 to 500, centred on the first screen point.
			mapJ.setZoomAndCenter(zoom/2, numericPoint);
		}

		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		
        Double newZoom = new Double(mapJ.getZoom());
        DoublePoint newCenter = mapJ.getCenter();
        DoubleRect newBounds = mapJ.getBounds();

		// Both arrays hold zoom, center and bounds in that order.
		mapWrapper.firePropertyChange("zoom", new Object[] {oldZoom, oldCenter, oldBounds}, new Object[] {newZoom, newCenter, newBounds} );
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
