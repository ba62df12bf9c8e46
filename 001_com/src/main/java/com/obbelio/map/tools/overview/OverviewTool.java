/*
 * Recentres the main map on a point clicked on the overview image and returns the main map's new
 * bounds. Both maps are looked up in the session by request parameters. The overview's numeric
 * coordinate system is set to its display system, and the main map borrows it, so the click's
 * screen-to-numeric result is a center in the system the main map is then using. The main map is
 * then switched back to its own display system before its bounds are read. Any failure is logged
 * and rethrown as a ServletException.
 */
package com.obbelio.map.tools.overview;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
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

public class OverviewTool extends Action {
    
    private static final Log log = LogFactory.getLog(OverviewTool.class);

    public OverviewTool() {
	}

    public ActionForward execute(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        try {
            // Get real map
            String mapInstanceKey = request.getParameter("mapInstanceKey");
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey,
                    request.getSession());
            // Get overview Map
            MapWrapper overViewMapWrapper = MapStore.getMapWrapper(request
                    .getParameter("overview.key"), request.getSession());
            // Position
            overViewMapWrapper.getMapJ().setNumericCoordSys(
                    overViewMapWrapper.getMapJ().getDisplayCoordSys());
            // Copy the overview position
            mapWrapper.getMapJ().setNumericCoordSys(
                    overViewMapWrapper.getMapJ().getNumericCoordSys());
            // overview.x and overview.y are pixel positions on the overview image. A missing or
            // non-numeric value throws from parseDouble and ends in a ServletException.
            DoublePoint center = new DoublePoint(Double.parseDouble(request
                    .getParameter("overview.x")), Double.parseDouble(request
                    .getParameter("overview.y")));
            // The coordinate system must be copied before this call, or the transformed point
            // would be read in a different system from the one the overview used.
            mapWrapper.getMapJ().setCenter(
                    overViewMapWrapper.getMapJ().transformScreenToNumeric(
                            center));

            // Reset before reading bounds, so the reply is in the main map's display coordinates.
            mapWrapper.getMapJ().setNumericCoordSys(
                    mapWrapper.getMapJ().getDisplayCoordSys());
            
            // return new bounds
            DoubleRect bounds = mapWrapper.getMapJ().getBounds();
            // Builds an object literal with unquoted keys, for example {bounds:
            // {xmax:10.0,ymax:5.0,xmin:2.0,ymin:1.0}}.
            String jsonBounds = "{bounds: {" +
            		"xmax:" + bounds.xmax + "," +
            		"ymax:" + bounds.ymax + "," +
            		"xmin:" + bounds.xmin + "," +
            		"ymin:" + bounds.ymin + "}}";
            response.getOutputStream().print(jsonBounds);
            response.getOutputStream().close();
        } catch (Exception e) {
            log.error(e);
            throw new ServletException(e);
        }
        return null;
    }

}
