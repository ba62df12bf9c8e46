/*
 * A Struts action that moves the map stored under the request's mapInstanceKey to a requested zoom
 * and center, optionally marks the new center with an annotation, and fires a "zoom" property
 * change carrying the old and new zoom, center and bounds. The center is read in display
 * coordinates when the geoset's XY unit is "m" and in datumless longitude/latitude otherwise. Both
 * old and new values are read in display coordinates. It writes nothing to the response.
 */
package com.obbelio.map.tools.status;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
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
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Use for setting initial zoom and center in Javascript.
 * This fires the "zoom" property change and so all listeners will be notified.
 */
public class SetZoomAndCenterEmbedAction extends Action {

    private static final Log log = LogFactory.getLog(SetZoomAndCenterEmbedAction.class);


    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws IOException,
            ServletException {
        String mapInstanceKey = request.getParameter("mapInstanceKey");
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        try {
            Workspace workspace = mapWrapper.getWorkspace();
            Geoset geoset = workspace.getGeoset();
            MapJ mapJ = mapWrapper.getMapJ();

            LinearUnit distanceUnit = UnitFactory.createLinearUnit(workspace.getGeoset()
                    .getDisplayDistanceUnit());
            mapJ.setDistanceUnits(distanceUnit);
            // The old values are captured in display coordinates before the switch below, so
            // listeners get old and new values in one system.
            mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

            Double oldZoom = new Double(mapJ.getZoom());
            DoublePoint oldCenter = mapJ.getCenter();
            DoubleRect oldBounds = mapJ.getBounds();

            if (geoset.getDisplayXYUnit().equalsIgnoreCase("m"))
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
            else
                mapJ.setNumericCoordSys(CoordSys.longLatDatumless);

            double zoom = new Double(request.getParameter("zoom")).doubleValue();
            double x = new Double(request.getParameter("centerX")).doubleValue();
            double y = new Double(request.getParameter("centerY")).doubleValue();

            mapJ.setZoomAndCenter(zoom, new DoublePoint(x, y));

            // The property key is built from the tool info class's name, as tool.<fully qualified
            // class name>.show. Only the exact value "true" turns the marker on, and a missing
            // property leaves it off.
            ZoomAndCenterComponentMapToolInfo zoomAndcenterMapToolInfo = new ZoomAndCenterComponentMapToolInfo();
            String name = zoomAndcenterMapToolInfo.getClass().getName();
            String show = mapWrapper.getWorkspace().getProperty("tool." + name + ".show");

            // The marker's symbol rendition string is assembled from fixed values.
            String renditionString = "Symbol (" + 58 + "," + 16711680 + "," + 24 + ","
                    + "\"" + "MapInfo Cartographic" + "\"" + "," + 0 + "," + 0 + ")";

            // When the tool is enabled, mark the new center with an annotation
            if (show != null && show.equals("true")) {
                // removeAnnotation is called before addAnnotation. x and y are passed as read from
                // the request, before the numeric coordinate system is set back to display
                // coordinates.
                StatusAnnotation.removeAnnotation(mapWrapper);
                StatusAnnotation.addAnnotation(mapWrapper, x, y, renditionString);
            }
            mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

            Double newZoom = new Double(mapJ.getZoom());
            DoublePoint newCenter = mapJ.getCenter();
            DoubleRect newBounds = mapJ.getBounds();
            mapWrapper.firePropertyChange("zoom", new Object[] { oldZoom,
                oldCenter, oldBounds }, new Object[] { newZoom, newCenter, newBounds });
        } catch (Exception e) {
            // Any failure, including a missing or non-numeric zoom, centerX or centerY, is only
            // logged.
            log.error(e);
        }
        // Returning null tells Struts not to forward to another view.
        return null;
    }
}
