/*
 * Servlet dispatcher for named-view requests. Each process method looks up the session's
 * MapWrapper by the mapInstanceKey parameter, then forwards to a JSP or writes a plain-text
 * response. Capture reads the map's center and zoom as longitude, latitude and kilometres for
 * NameViewDescription.jsp; save passes those values to SaveViewDescriptionCommand; update zoom
 * applies them to the map and returns the new bounds. Map reads and writes run inside
 * synchronized(mapWrapper) because the MapJ's numeric coordinate system and distance units are
 * switched temporarily and must be restored before another request uses the same map.
 */
package com.obbelio.map.tools.nv.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommandDispatcher extends AbstractCommandDispatcher implements
        ServerProtocolString {

    private static final Log log = LogFactory.getLog(CommandDispatcher.class);

    /**
     * Lets IOException and ServletException pass unchanged and wraps any other Throwable,
     * including runtime errors from the process methods, in a ServletException so callers only
     * deal with the declared types.
     */
    public void execute() throws ServletException, IOException {
        try {
            super.execute();
        } catch (IOException e) {
            throw e;
        } catch (ServletException e) {
            throw e;
        } catch (Throwable e) {
            throw new ServletException("NameViewCommandDispatcher.execute", e);
        }
    }

    /**
     * The dispatcher keeps no per-request state, so there is nothing to clear and it is always
     * ready to execute.
     */
    public void reset() {
    }

    public boolean isReadyToCallExecute() {
        return true;
    }

    /**
     * Reads the current view without leaving any change: units are switched to kilometres and
     * long/lat only for the reads, so a map centered at 2.35, 48.85 yields attributes longitude
     * 2.35 and latitude 48.85, with zoom in kilometres.
     */
    public void processCaptureNameViewPageCommand() throws Exception {

        HttpServletRequest req = this.getRequest();

        MapWrapper mapWrapper = MapStore.getMapWrapper(this.getRequest().getParameter(
                "mapInstanceKey"), this.getRequest().getSession());

        MapJ mapJ = mapWrapper.getMapJ();

        double zoom;
        double longitude;
        double latitude;
        // Locks the wrapper so another request on the same map cannot see or change the temporary
        // units between the switch and the restore.
        synchronized (mapWrapper) {
            CoordSys prevCoordSys = mapJ.getNumericCoordSys();
            LinearUnit prevDistanceUnit = mapJ.getDistanceUnits();
            mapJ.setDistanceUnits(LinearUnit.kilometer);
            mapJ
                    .setNumericCoordSys(com.zalberio.coordsys.CoordSys.longLatDatumless);

            zoom = mapJ.getZoom();
            longitude = mapJ.getCenter().x;
            latitude = mapJ.getCenter().y;

            // Restores the previous units and coordinate system so later code that reads the map
            // in its own settings is unaffected.
            mapJ.setDistanceUnits(prevDistanceUnit);
            mapJ.setNumericCoordSys(prevCoordSys);
        }

        req.setAttribute("longitude", new Double(longitude));
        req.setAttribute("latitude", new Double(latitude));
        req.setAttribute("zoom", new Double(zoom));
        
        log.info("processCaptureNameViewPageCommand=zoom="+zoom);

        String path = null;

        path = "/ui/base/nv/NameViewDescription.jsp";

        req.setAttribute("mapInstanceKey", req
                .getParameter("mapInstanceKey"));

        this.dispatch(path);

    }

    /**
     * Stores a named view from the posted longitude, latitude, zoom and description, then shows
     * FinishSaveDescription.jsp with the view joined by semicolons, e.g. longitude 2.35, latitude
     * 48.85 and zoom 12 give "2.35;48.85;12".
     */
    public void processSaveDescriptionCommand() throws Exception {

        MapWrapper mapWrapper = MapStore.getMapWrapper(this.getRequest().getParameter(
                "mapInstanceKey"), this.getRequest().getSession());

        SaveViewDescriptionCommand cmd = new SaveViewDescriptionCommand();
        cmd.setWorkspace(mapWrapper.getWorkspace());
        cmd.setLatitude(this.getRequest().getParameter("latitude"));
        cmd.setLongitude(this.getRequest().getParameter("longitude"));
        cmd.setZoom(this.getRequest().getParameter("zoom"));
        cmd.setDescription(this.getRequest().getParameter("description"));

        String value = this.getRequest().getParameter("longitude") + ";"
                + this.getRequest().getParameter("latitude") + ";"
                + this.getRequest().getParameter("zoom");
        String description = this.getRequest().getParameter("description");

        // Any failure from the command is wrapped in a MapException carrying the workspace key,
        // and no page is dispatched.
        try {
            cmd.execute();
        } catch (Exception e) {
            throw new MapException(mapWrapper.getWorkspace()
                    .getKey(), e);
        }

        String path = null;

        path = "/ui/base/nv/FinishSaveDescription.jsp";

        this.getRequest().setAttribute("value", value);
        this.getRequest().setAttribute("description", description);

        this.dispatch(path);

    }

    /**
     * Writes the workspace properties in the java.util.Properties text format; when the command
     * yields null the method returns and writes nothing.
     */
    public void processGetPropertiesCommand() throws Exception {

        MapWrapper mapWrapper = MapStore.getMapWrapper(this.getRequest().getParameter(
                "mapInstanceKey"), this.getRequest().getSession());

        try {

            GetPropertiesCommand cmd = new GetPropertiesCommand();

            cmd.setWorkspace(mapWrapper.getWorkspace());

            cmd.execute();

            Properties pro = cmd.getProperties();

            if (pro == null)
                return;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            pro.store(baos, null);
            baos.close();
            byte[] buf = baos.toByteArray();
            // An expires date of 0 marks the response as already expired, so clients fetch the
            // properties fresh each time.
            this.getResponse().setDateHeader("expires", 0);
            this.getResponse().setContentType("text/plain");
            this.getResponse().getOutputStream().write(buf);

        } catch (Exception e) {

            throw new MapException(mapWrapper.getWorkspace()
                    .getKey(), e);

        }

    }

    /**
     * Moves the map to the posted longitude, latitude and zoom in kilometres, fires a zoom
     * property change with the old and new zoom, center and bounds, and writes the new bounds as
     * text.
     */
    public void processUpdateZoomCommand() throws Exception {

        String mapInstanceKey = this.getRequest().getParameter("mapInstanceKey");
        MapWrapper mapWrapper = this.getMapWrapper(mapInstanceKey);

        try {

            Workspace workspace = mapWrapper.getWorkspace();

            workspace.getGeoset();

            MapJ mapJ = mapWrapper.getMapJ();

            synchronized (mapWrapper) {

                // set the geoset's display distance units
                LinearUnit distanceUnit = UnitFactory
                        .createLinearUnit(mapWrapper
                                .getWorkspace().getGeoset()
                                .getDisplayDistanceUnit());

                // Old values are read in the geoset's display units and display coordinate system
                // so they compare directly with the new values, which are read the same way below.
                mapJ.setDistanceUnits(distanceUnit);
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

                Double oldZoom = new Double(mapJ.getZoom());
                DoublePoint oldCenter = mapJ.getCenter();
                DoubleRect oldBounds = mapJ.getBounds();

                // A missing or non-numeric parameter throws here, and the catch below wraps the
                // error in a MapException.
                double lat = new Double(this.getRequest().getParameter("latitude"))
                        .doubleValue();

                double lon = new Double(this.getRequest().getParameter("longitude"))
                        .doubleValue();

                double z = new Double(this.getRequest().getParameter("zoom")).doubleValue();

                // Incoming values are applied in long/lat and kilometres, the same settings the
                // capture command reads them in.
                mapJ
                        .setNumericCoordSys(com.zalberio.coordsys.CoordSys.longLatDatumless);
                LinearUnit lUnit = LinearUnit.kilometer;
                mapJ.setDistanceUnits(lUnit);

                mapJ.setCenter(new DoublePoint(lon, lat));
                mapJ.setZoom(z);

                // reset prefered sys and units
                distanceUnit = UnitFactory.createLinearUnit(mapWrapper
                        .getWorkspace().getGeoset().getDisplayDistanceUnit());
                mapJ.setDistanceUnits(distanceUnit);

                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());

                Double newZoom = new Double(mapJ.getZoom());
                DoublePoint newCenter = mapJ.getCenter();
                DoubleRect newBounds = mapJ.getBounds();

                mapWrapper.firePropertyChange("zoom", new Object[] { oldZoom,
                        oldCenter, oldBounds }, new Object[] { newZoom, newCenter,
                        newBounds });

                DoubleRect rect = mapJ.getBounds();

                this.getResponse().setStatus(HttpServletResponse.SC_OK);
                this.getResponse().setContentType("text/plain");

                // The response carries the bounds' toString form in display units, and the writer
                // is closed while the lock is still held.
                Writer w = this.getResponse().getWriter();

                w.write(rect.toString());

                w.close();

            }

        } catch (Exception e) {

            throw new MapException(mapWrapper.getWorkspace()
                    .getKey(), e);

        }

    }

    public MapWrapper getMapWrapper(String mapInstanceKey) throws Exception {
        return (MapStore.getMapWrapper(mapInstanceKey, this.getRequest().getSession()));
    }

}
