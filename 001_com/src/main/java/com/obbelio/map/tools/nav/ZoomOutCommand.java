/*
 * Zooms a map out for one user gesture given as two screen points, following the same outline as
 * the zoom-in command. For a dragged rectangle, the current view is squeezed into that rectangle,
 * so the whole screen then covers a wider extent. For a small drag, the zoom is doubled around the
 * first point. Old and new zoom, center and bounds are sent in a "zoom" property change, and
 * discard always throws.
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

public class ZoomOutCommand implements ModifyMapCommand 
{
	/**
	 * Becomes true as soon as execute starts, even if it fails afterwards.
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
    public ZoomOutCommand( AbstractToolAction.MapParam mapParam, double x1, double y1, double x2, double y2) 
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
		// a zoom out can't be discarded
		throw new RuntimeException();

	}

	@Override
	public void execute() throws Exception 
	{
        bDone = true;

        MapJ mapJ = mapParam.mapj;

	    try
	    {
            String mapInstanceKey = mapParam.mapInstanceKey;
            MapWrapper mapWrapper = mapParam.mapWrapper;

	        LinearUnit lu = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
	        mapJ.setDistanceUnits(lu);
	        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

	        Double oldZoom = new Double(mapJ.getZoom());
	        DoublePoint oldCenter = mapJ.getCenter(); 
	        DoubleRect oldBounds = mapJ.getBounds(); 

	         
	         // Uses the same 3-pixel threshold as zoom in, so a click or small jitter takes the
	         // point branch.
	         if ((Math.abs(x2-x1) > 3) ||
	             (Math.abs(y2-y1) > 3) )
	         {
    			
                DoubleRect zoomRect = new DoubleRect(x1,y1,x2,y2);
    			DoubleRect deviceRect = mapJ.getDeviceBounds();
    			DoubleRect bounds = mapJ.getBounds();
    			// The device bounds are set to the dragged rectangle and the old map bounds are
    			// reapplied, so the current extent is fitted into that rectangle. This order
    			// matters: calling setBounds before setDeviceBounds would not do this fitting.
    			mapJ.setDeviceBounds(zoomRect);
    			mapJ.setBounds(bounds);
                // Transforming the full screen rectangle now gives the wider extent. For example,
                // a rectangle half the screen wide that holds width W makes the screen span about
                // 2W.
                DoubleRect mapRect = mapJ.transformScreenToNumeric(deviceRect);
    			// The device bounds must be restored before the wider extent is applied, or it
    			// would be fitted into the small rectangle.
    			mapJ.setDeviceBounds(deviceRect);
    			mapJ.setBounds(mapRect);
	         }
	         else
	         {
                DoublePoint screenPoint = new DoublePoint(x1, y1);
                DoublePoint numericPoint = mapJ.transformScreenToNumeric(screenPoint);
    		    double zoom = mapJ.getZoom();
    		    // Doubles the zoom, for example from 1000 to 2000, centred on the first screen
    		    // point.
    		    mapJ.setZoomAndCenter(zoom*2, numericPoint);
	         }

	        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            
            Double newZoom = new Double(mapJ.getZoom());
            DoublePoint newCenter = mapJ.getCenter();
            DoubleRect newBounds = mapJ.getBounds();

            mapWrapper.firePropertyChange("zoom", new Object[] {oldZoom, oldCenter, oldBounds}, new Object[] {newZoom, newCenter, newBounds} );

	        return;
	    }
	    catch(Exception e)
	    {
	    	// Rethrows the same exception unchanged, so the try block does not change how failures
	    	// surface.
	    	throw e;
	    }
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
