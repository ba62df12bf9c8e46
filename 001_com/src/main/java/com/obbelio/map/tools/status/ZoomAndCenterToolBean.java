/*
 * Applies a requested zoom and center, given as the request parameters zoom, centerX and centerY,
 * to the map held by the tool parameters. Under the wrapper's lock, it records the old zoom,
 * center and bounds in display coordinates. It then reads the request coordinates in metres or
 * long/lat according to the display XY unit. It optionally drops a status marker at the new center
 * and fires a "zoom" property change with old and new values. It then returns the framework's map
 * image forward.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.tools.AbstractToolAction;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForward;

public class ZoomAndCenterToolBean extends AbstractToolAction implements ServerProtocolString
{
    private static final Log log = LogFactory.getLog(ZoomAndCenterToolBean.class);
    public String getParameterKey()
    {
        return "zoomandcenter";
    }

    public ActionForward execute(MapParam params, HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        MapJ mapJ = params.mapj;
        try
        {
            String mapInstanceKey = params.mapInstanceKey;
            MapWrapper mapWrapper = params.mapWrapper;
            // Locking the wrapper keeps the numeric coordinate system switches below from
            // interleaving with other code that locks the same wrapper.
            synchronized(mapWrapper)
            {
                Workspace workspace = mapWrapper.getWorkspace();
                Geoset geoset = workspace.getGeoset();
                mapJ = mapWrapper.getMapJ();
                LinearUnit distanceUnit = UnitFactory.createLinearUnit(workspace.getGeoset().getDisplayDistanceUnit());
                mapJ.setDistanceUnits(distanceUnit);
                // The old values are read in the display system, the same one restored before the
                // new values are read. This makes both sides of the event comparable.
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

                Double oldZoom = new Double(mapJ.getZoom());
                DoublePoint oldCenter = mapJ.getCenter();
                DoubleRect oldBounds = mapJ.getBounds();

                // The request coordinates are read in the same system the update actions use to
                // report them: the display system for metres, long/lat otherwise.
                if ( geoset.getDisplayXYUnit().equalsIgnoreCase("m") )
                {
                    mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                }
                else
                {
                    mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                }

                // A missing parameter makes new Double throw NullPointerException and a
                // non-numeric one NumberFormatException. Both reach the catch below and are
                // rethrown.
                double zoom = new Double(request.getParameter("zoom")).doubleValue();
                double x = new Double(request.getParameter("centerX")).doubleValue();
                double y = new Double(request.getParameter("centerY")).doubleValue();
                mapJ.setZoomAndCenter(zoom, new DoublePoint(x, y));
                //showZoomAndCenter
                ZoomAndCenterComponentMapToolInfo zoomAndcenterMapToolInfo = new ZoomAndCenterComponentMapToolInfo();
                String name = zoomAndcenterMapToolInfo.getClass().getName();
                String show = mapWrapper.getWorkspace().getProperty("tool." + name + ".show");

                // The marker is drawn only when the workspace's show property is exactly "true".
                // The previous status annotation is removed first, and the new one uses x and y in
                // the numeric system chosen above.
                if ( show != null && show.equals("true") )
                {
                    String renditionString = "Symbol (58,16711680,24,\"MapInfo Cartographic\",0,0)";
                    StatusAnnotation.removeAnnotation(mapWrapper);
                    StatusAnnotation.addAnnotation(mapWrapper, x, y, renditionString);
                }
                // Restores the display system, both for the new values read next and for later
                // users of the shared MapJ.
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                Double newZoom = new Double(mapJ.getZoom());
                DoublePoint newCenter = mapJ.getCenter();
                DoubleRect newBounds = mapJ.getBounds();
                // Listeners get two arrays of the same shape: zoom, center and bounds, old then
                // new.
                mapWrapper.firePropertyChange("zoom", new Object[]
                                              {
                                                  oldZoom, oldCenter, oldBounds }
                , new Object
                    []{ newZoom, newCenter, newBounds });
            }
            // The image forward is built after the lock is released.
            return getMapImageForward(params);
        }
        catch ( Exception e )
        {
            log.error(e);
            throw e;
        }
    }
}
