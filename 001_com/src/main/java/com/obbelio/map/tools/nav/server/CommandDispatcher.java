/*
 * Handles HTTP map commands for a servlet-based map navigator. The zoom, map, ping and
 * device-bounds commands look up the session's MapWrapper through MapStore by the mapInstanceKey
 * parameter, and then change its MapJ view, render it or report on it. The mapWrapper,
 * mapInstanceKey and mapJ fields are shared between each process method and its private helpers,
 * so initMapFields (or the setup in processImageCommand) must run before any helper that reads
 * them. Zoom updates run under a lock on the MapWrapper, fire a "zoom" property change and write
 * the new bounds as text. Image commands hand a DefaultRenderMapCommand to the shared
 * MapCommandController and stream the bytes it produces, optionally caching a GIF under the
 * workspace directory.
 */
package com.obbelio.map.tools.nav.server;

import com.obbelio.acl.PrincipalImpl;
import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.InitialViewCommand;
import com.obbelio.map.server.MapException;
import com.obbelio.map.server.MapInstanceKey;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.servlets.AbstractCommandDispatcher;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Per-request state lives in the three instance fields below; reset clears nothing, so those
 * fields keep the previous request's values until a command overwrites them.
 */
public class CommandDispatcher extends AbstractCommandDispatcher implements ServerProtocolString {
    private static final Log log = LogFactory.getLog(CommandDispatcher.class);

    /**
     * The map instance being acted on; processUpdateZoomCommand synchronizes on it while changing
     * the view.
     */
    private MapWrapper mapWrapper = null;
    private String mapInstanceKey = null;
    /**
     * Result of mapWrapper.getMapJ(), set by initMapFields or processImageCommand; the helpers use
     * it without null checks.
     */
    private MapJ mapJ = null;

    /**
     * Subdirectory of the workspace path where processImageCommand stores cached GIF renderings.
     */
    public static final String WORKSPACE_CACHE_DIRECTORY_NAME = "cache";

    /**
     * Process command.
     */
    @Override
    public void execute() {
        // Runs the base dispatch; a ServletException or any other Throwable is printed to standard
        // error and not propagated, so callers of execute see no failure.
        try {
            super.execute();
        } catch (ServletException e) {
            e.printStackTrace(System.err);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadyToCallExecute() {
        // Returns true unconditionally; no request state is checked before execution.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void reset() {
    }

    /**
     * Set MapJ to bounds before zoom.
     */
    private void setMapJToBoundsBeforeZoom() {
        // Syncs mapJ with what the client currently shows: width and height become device bounds
        // anchored at 0,0, and xmin..ymax become the numeric bounds. A missing or non-numeric
        // parameter throws a runtime exception from the parse call.
        int clientWidth = Integer.parseInt(getRequest().getParameter("width"));
        int clientHeight = Integer.parseInt(getRequest().getParameter("height"));

        double xminBBOX = Double.parseDouble(getRequest().getParameter("xmin"));
        double yminBBOX = Double.parseDouble(getRequest().getParameter("ymin"));
        double xmaxBBOX = Double.parseDouble(getRequest().getParameter("xmax"));
        double ymaxBBOX = Double.parseDouble(getRequest().getParameter("ymax"));

        mapJ.setDeviceBounds(new DoubleRect(0, 0, clientWidth, clientHeight));
        mapJ.setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        // The y values go in max before min, the same corner order processImageCommand uses for
        // its bbox.
        mapJ.setBounds(new DoubleRect(xminBBOX, ymaxBBOX, xmaxBBOX, yminBBOX));

    }

    /**
     * Get zoom rect from parameters.
     *
     * @return zoom rect.
     * @throws Exception the exception.
     */
    private DoubleRect getZoomRect() throws Exception {

        // Reads the two corners x1,y1 and x2,y2 as doubles; zoomInBBOX treats them as screen
        // pixels, while zoomWithCustomBounds treats them as numeric coordinates.
        double x1 = Double.parseDouble(getRequest().getParameter("x1"));
        double y1 = Double.parseDouble(getRequest().getParameter("y1"));
        double x2 = Double.parseDouble(getRequest().getParameter("x2"));
        double y2 = Double.parseDouble(getRequest().getParameter("y2"));
        return new DoubleRect(x1, y1, x2, y2);
    }

    /**
     * Converts the dragged screen rectangle to numeric coordinates and makes it the whole view, so
     * a smaller drag gives a closer zoom.
     */
    private void zoomInBBOX() throws Exception {
        DoubleRect zoomRect = getZoomRect();
        DoubleRect mapRect = mapJ.transformScreenToNumeric(zoomRect);
        mapJ.setBounds(mapRect);

    }

    /**
     * Zooms out by inverting the box: the dragged rect becomes the device bounds while the numeric
     * bounds stay, so the current extent is squeezed into that rect; transforming the full
     * original device rect then gives a larger numeric area. For example, a drag spanning 400 of
     * 800 pixels makes the 800-pixel window cover about twice the old extent.
     */
    private void zoomOutBBOX() throws Exception {
        DoubleRect deviceRect = mapJ.getDeviceBounds();
        DoubleRect bounds = mapJ.getBounds();
        DoubleRect zoomRect = getZoomRect();
        mapJ.setDeviceBounds(zoomRect);
        mapJ.setBounds(bounds);
        DoubleRect mapRect = mapJ.transformScreenToNumeric(deviceRect);
        // Device bounds are restored before the new bounds are applied, so the map keeps the
        // client's real pixel size.
        mapJ.setDeviceBounds(deviceRect);
        mapJ.setBounds(mapRect);
    }

    private void pan() throws Exception {
        int x1 = Integer.parseInt(getRequest().getParameter("x1"));
        int y1 = Integer.parseInt(getRequest().getParameter("y1"));
        int x2 = Integer.parseInt(getRequest().getParameter("x2"));
        int y2 = Integer.parseInt(getRequest().getParameter("y2"));

        int x = x2 - x1;
        int y = y2 - y1;
        // A zero-length drag is treated as a click that recenters on the clicked pixel; otherwise
        // the map is offset by the drag delta, e.g. from (100,100) to (130,90) gives offset(30,
        // -10).
        if (x == 0 && y == 0) {
            DoublePoint center = mapJ.transformScreenToNumeric(new DoublePoint(x1, y1));
            mapJ.setCenter(center);
        } else {
            mapWrapper.getMapJ().offset(x, y);
        }
    }

    /**
     * Logs each request parameter as name=value at debug level.
     */
    private void listParameters() {
        Enumeration en = getRequest().getParameterNames();
        while (en.hasMoreElements()) {
            String param = (String) en.nextElement();
            String value = getRequest().getParameter(param);
            log.debug(param + "=" + value);
        }
    }

    /**
     * Must run before any helper that reads mapWrapper or mapJ; the key is passed to MapStore
     * exactly as received.
     */
    private void initMapFields() throws Exception {
        mapInstanceKey = getRequest().getParameter("mapInstanceKey");
        mapWrapper = getMapWrapper(mapInstanceKey);
        mapJ = mapWrapper.getMapJ();
    }

    /**
     * The click position is parsed as integer pixels, so fractional values fail to parse.
     */
    private DoublePoint getCenter() {
        int centerX = Integer.parseInt(getRequest().getParameter("centerX"));
        int centerY = Integer.parseInt(getRequest().getParameter("centerY"));
        return new DoublePoint(centerX, centerY);
    }

    /**
     * Recenters on the clicked pixel, converts the new center back to screen space, then scales by
     * a factor of 2 around that point; zoomOut is identical except for the factor 0.5.
     */
    private void zoomIn() throws Exception {
        DoublePoint point = mapJ.transformScreenToNumeric(getCenter());
        mapJ.setCenter(point);
        point = mapJ.transformNumericToScreen(mapJ.getCenter());
        mapJ.scaleAtPoint(point.x, point.y, 2);
    }

    private void zoomOut() throws Exception {
        DoublePoint point = mapJ.transformScreenToNumeric(getCenter());
        mapJ.setCenter(point);
        point = mapJ.transformNumericToScreen(mapJ.getCenter());
        mapJ.scaleAtPoint(point.x, point.y, 0.5);
    }

    /**
     * Longitude is used as x and latitude as y for the new center.
     */
    private void zoomWithCustomZoomAndCenter() throws Exception {
        double lat = new Double(getRequest().getParameter("latitude")).doubleValue();
        double lon = new Double(getRequest().getParameter("longitude")).doubleValue();
        double z = new Double(getRequest().getParameter("zoom")).doubleValue();
        mapJ.setCenter(new DoublePoint(lon, lat));
        // The zoom value is read in the geoset's display distance unit by swapping units around
        // setZoom and then restoring the previous unit, so the map's distance unit is left as it
        // was.
        LinearUnit oldLinearUnit = mapJ.getDistanceUnits();
        LinearUnit lUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
        mapJ.setDistanceUnits(lUnit);
        mapJ.setZoom(z);
        mapJ.setDistanceUnits(oldLinearUnit);
    }

    /**
     * Here x1..y2 are numeric coordinates in the display coordinate system and are applied
     * directly as the new bounds.
     */
    private void zoomWithCustomBounds() throws Exception {
        mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
        mapJ.setBounds(getZoomRect());

    }


    /**
     * An unknown or missing operation leaves the view as synced from the client, but the event is
     * still fired and the bounds are still written.
     */
    public void processUpdateZoomCommand() throws Exception {
        listParameters();
        String operation = getRequest().getParameter("operation");
        try {
            initMapFields();
            // Locks the shared wrapper so the sync, the change and the read-back of one request
            // cannot interleave with another request on the same map instance.
            synchronized (mapWrapper) {
                // The client's size and bounds are applied first so every operation is relative to
                // what the client sees, and the old values captured below reflect that synced
                // view.
                setMapJToBoundsBeforeZoom();
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                Double oldZoom = new Double(mapJ.getZoom());
                DoublePoint oldCenter = mapJ.getCenter();
                DoubleRect oldBounds = mapJ.getBounds();

                if ("ZOOM_IN_BBOX".equalsIgnoreCase(operation)) {
                    zoomInBBOX();
                } else if ("ZOOM_OUT_BBOX".equalsIgnoreCase(operation)) {
                    zoomOutBBOX();
                } else if ("PAN".equalsIgnoreCase(operation)) {
                    pan();
                } else if ("ZOOM_IN".equalsIgnoreCase(operation)) {
                    zoomIn();
                } else if ("ZOOM_OUT".equalsIgnoreCase(operation)) {
                    zoomOut();
                } else if ("CUSTOM".equalsIgnoreCase(operation)) {
                    HttpServletRequest request = getRequest();
                    // CUSTOM picks its mode from whether latitude is present: without it, a bbox
                    // from x1..y2; with it, center plus zoom.
                    if (request.getParameter("latitude") == null)
                        zoomWithCustomBounds();
                    else
                        zoomWithCustomZoomAndCenter();
                }


                mapJ.setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                Double newZoom = new Double(mapJ.getZoom());
                DoublePoint newCenter = mapJ.getCenter();
                DoubleRect newBounds = mapJ.getBounds();
                // Listeners receive zoom, center and bounds in that order in both the old and new
                // arrays.
                mapWrapper.firePropertyChange("zoom", new Object[]{oldZoom, oldCenter, oldBounds}, new Object[]{newZoom, newCenter, newBounds});
                DoubleRect rect = mapJ.getBounds();
                getResponse().setStatus(HttpServletResponse.SC_OK);
                getResponse().setContentType("text/plain");
                Writer w = getResponse().getWriter();
                // The response body is the DoubleRect string form of the resulting bounds.
                w.write(rect.toString());
            }
        } catch (Exception e) {
            // Any failure, including a parse error, is rethrown as a MapException carrying the
            // workspace key.
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }
    }

    /**
     * MIME type precedence: the format parameter, then the workspace property
     * output.image.mime.type, then the raster.format setting from Tools; the second step needs
     * mapWrapper to be set.
     */
    private String getMIMEType() {
        String mimeType = getRequest().getParameter("format");
        if (mimeType == null) {
            mimeType = mapWrapper.getWorkspace().getProperty("output.image.mime.type");
        }
        if (mimeType == null) {
            mimeType = Tools.getString("raster.format");
        }
        return mimeType;
    }

    /**
     * Process map command.
     *
     * @throws Exception on error.
     */
    public void processMapCommand() throws Exception {
        initMapFields();
        String mimeType = getMIMEType();
        String mapXtremeRendererURL = getMapXtremeRendererURL();
        HttpServletRequest request = getRequest();
        mapWrapper = getMapWrapper(mapInstanceKey);
        DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(mapInstanceKey, mapWrapper, mimeType, mapXtremeRendererURL, request);
        // The controller runs the render, and the image bytes are then read back from the command.
        MapCommandController.getMapController().execute(cmd);

        HttpServletResponse response = getResponse();
        response.setContentType(mimeType);
        OutputStream os = response.getOutputStream();
        // With no image bytes, only the content type is set and the body stays empty.
        if (cmd.getImageStream() != null) {
            try {
                os.write(cmd.getImageStream());
            } catch (IOException e) {
                log.error(e);
            } finally {
                // Errors from closing the stream are ignored once the write has been attempted.
                try {
                    os.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Process ping command.
     *
     * @throws Exception on error.
     */
    public void processPingCommand() throws Exception {
        // The local variable shadows the field, so a ping leaves the dispatcher's state untouched;
        // lookup errors propagate, while only write errors are logged.
        MapWrapper mapWrapper = getMapWrapper(getRequest().getParameter("mapInstanceKey"));
        try {
            PrintWriter writer = getResponse().getWriter();
            // Writes the wrapper's modification count as a single line.
            writer.println(mapWrapper.getModifCount());
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Update device bounds of map.
     *
     * @throws Exception on error.
     */
    public void processUpdateDeviceBoundsCommand() throws Exception {
        // Resizes the view while keeping zoom and center, so only the pixel size of the map
        // changes; the reply is "OK".
        try {
            initMapFields();

            int clientWidth = Integer.parseInt(getRequest().getParameter("width"));
            int clientHeight = Integer.parseInt(getRequest().getParameter("height"));

            MapJ mapJ = mapWrapper.getMapJ();
            // save the current bounds
            double oldZoom = mapJ.getZoom();
            DoublePoint oldCenter = mapJ.getCenter();
            // resize
            mapJ.setDeviceBounds(new DoubleRect(0, 0, clientWidth, clientHeight));
            // reset the bounds previously save
            mapJ.setZoomAndCenter(oldZoom, oldCenter);
            getResponse().getWriter().println("OK");

        } catch (Exception e) {
            throw new MapException(mapWrapper.getWorkspace().getKey(), e);
        }
    }

    /**
     * Returns the MapWrapper corresponding to the provided key.
     *
     * @param mapInstanceKey the map instance key.
     * @return the correspond MapWrapper.
     * @throws Exception on error.
     */
    public MapWrapper getMapWrapper(String mapInstanceKey) throws Exception {
        // Lookup is scoped to the request's session as well as the key.
        return MapStore.getMapWrapper(mapInstanceKey, getRequest().getSession());
    }

    private String getMapXtremeRendererURL() {
        String host = getRequest().getHeader("HOST");
        String scheme = getRequest().getScheme();
        String contextPath = getRequest().getContextPath();

        return new StringBuilder().append(scheme).append("://").append(host).append(contextPath).append("/mapxtreme").toString();
    }

    /**
     * Returns the current map's key from a workspace key.
     */
    public void processGetMapInstanceKeyCommand() throws Exception {
        String workspaceKey = getRequest().getParameter("workspaceKey");

        // A session without a principal gets the anonymous principal before the map instance is
        // created.
        Principal principal = (Principal) getRequest().getSession().getAttribute("user.principal");
        if (principal == null) {
            getRequest().getSession().setAttribute("user.principal", PrincipalImpl.ANONYMOUS);
        }
        try {
            MapInstanceKey mapInstanceKey = MapStore.createMapWrapper(workspaceKey, getRequest().getSession());
            getResponse().setContentType("text/plain");
            getResponse().getWriter().println(mapInstanceKey.toString());
        } catch (Exception e) {
            throw new MapException(workspaceKey, e);
        }
        // The reply has two lines, the new instance key and then the session id; the second is
        // written only if creation succeeded.
        getResponse().getWriter().println(getRequest().getSession().getId());
    }

    /**
     * Creates and send an image representation of the map.
     */
    public void processImageCommand() {
        // Builds a fresh MapWrapper that is not registered in MapStore; any failure is logged and
        // answered with status 500, and errors from sendError itself are ignored.
        try {
            String workspaceKey = getRequest().getParameter("workspaceKey");
            Workspace wor = ServerWorkspaceFactory.create(workspaceKey);

            mapWrapper = new MapWrapper();

            // Caching applies only when the cache parameter equals "true", ignoring case.
            if (getRequest().getParameter("cache") != null && getRequest().getParameter("cache").equalsIgnoreCase("true")) {
                // The cache name is the decoded workspace key plus _width_height when both are
                // given, e.g. a key decoding to w with width 400 and height 300 gives
                // w_400_300.gif.
                String fileName = StringUtil.decode(workspaceKey);
                if (getRequest().getParameter("width") != null && getRequest().getParameter("height") != null) {
                    fileName += "_" + getRequest().getParameter("width") + "_" + getRequest().getParameter("height");
                }
                File cacheDir = new File(wor.getPath(), WORKSPACE_CACHE_DIRECTORY_NAME);

                // mkdir creates only the last level, so the workspace path itself must already
                // exist.
                if (!cacheDir.exists())
                    cacheDir.mkdir();

                File file = new File(cacheDir, fileName + ".gif");
                // Rejects names whose canonical path leaves the cache directory, such as a decoded
                // key containing ".." segments.
                if (!isInsideDirectory(cacheDir, file)) {
                    throw new IOException("Invalid cache file name: " + fileName);
                }

                // An existing file is sent unchanged; nothing here refreshes or removes it.
                if ((file.exists())) {
                } else {
                    // Copies every request parameter onto the wrapper as an attribute before the
                    // initial view is computed.
                    Enumeration en = getRequest().getParameterNames();

                    while (en.hasMoreElements()) {
                        String paramKey = (String) en.nextElement();
                        mapWrapper.setAttribute(paramKey, getRequest().getParameter(paramKey));
                    }

                    // The locale comes from the session and may be null.
                    mapWrapper.setAttribute("preferredLocale", (Locale) getRequest().getSession().getAttribute("preferredLocale"));
                    mapWrapper.setWorkspace(wor);

                    InitialViewCommand ivc = new InitialViewCommand();
                    ivc.setRequest(getRequest());
                    ivc.setMapWrapper(mapWrapper);
                    mapJ = mapWrapper.getMapJ();
                    ivc.execute();

                    // The file is opened before rendering; on failure the partial file is deleted
                    // so a later request does not serve it as a cached image.
                    OutputStream os = new FileOutputStream(file);
                    try {
                        String mimeType = "image/gif";
                        HttpServletRequest request = getRequest();
                        String mapXtremeRendererURL = getMapXtremeRendererURL();
                        // A null instance key is passed because this wrapper is not stored in
                        // MapStore.
                        DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null, mapWrapper, mimeType, mapXtremeRendererURL, request);
                        MapCommandController.getMapController().execute(cmd);

                        HttpServletResponse response = getResponse();
                        response.setContentType(mimeType);
                        try {
                            os.write(cmd.getImageStream());
                        } finally {
                            os.close();
                        }
                    } catch (Exception e) {
                        os.close();
                        file.delete();
                        throw e;
                    } finally {
                        os.close();
                    }
                }
                // Both the freshly rendered and the already cached file are sent through
                // sendImage.
                sendImage(file, "image/gif");
            } else {
                Enumeration en = getRequest().getParameterNames();

                while (en.hasMoreElements()) {
                    String paramKey = (String) en.nextElement();
                    mapWrapper.setAttribute(paramKey, getRequest().getParameter(paramKey));
                }

                DoubleRect requestDR = null;
                if (getRequest().getParameter("xmin") != null) {
                    double xminBBOX = Double.parseDouble(getRequest().getParameter("xmin"));
                    double yminBBOX = Double.parseDouble(getRequest().getParameter("ymin"));
                    double xmaxBBOX = Double.parseDouble(getRequest().getParameter("xmax"));
                    double ymaxBBOX = Double.parseDouble(getRequest().getParameter("ymax"));
                    requestDR = new DoubleRect(xminBBOX, ymaxBBOX, xmaxBBOX, yminBBOX);
                }

                mapWrapper.setAttribute("preferredLocale", (Locale) getRequest().getSession().getAttribute("preferredLocale"));
                mapWrapper.setWorkspace(wor);
                mapJ = mapWrapper.getMapJ();

                HttpServletRequest request = getRequest();

                InitialViewCommand ivc = new InitialViewCommand();
                ivc.setRequest(request);
                ivc.setMapWrapper(mapWrapper);
                ivc.execute();

                // Unlike the cached path, which always uses GIF, this path takes its MIME type
                // from getMIMEType.
                String mimeType = getMIMEType();
                String mapXtremeRendererURL = getMapXtremeRendererURL();
                DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null, mapWrapper, mimeType, mapXtremeRendererURL, request);
                MapCommandController.getMapController().execute(cmd);

                HttpServletResponse response = getResponse();
                response.setContentType(mimeType);
                OutputStream os = response.getOutputStream();
                try {
                    os.write(cmd.getImageStream());
                } finally {
                    os.close();
                }
            }

        } catch (Exception e) {
            log.error("Unable to send image", e);
            try {
                getResponse().sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Compares canonical paths, which resolve ".." segments and, where the platform supports them,
     * symbolic links.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        // The trailing separator stops a sibling such as cache2 from passing as inside cache.
        if (!base.endsWith(File.separator)) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Streams the file in 8 KB chunks; the content length is the file length cast to int.
     */
    private void sendImage(File file, String mimeType) throws Exception {
        getResponse().setContentType(mimeType);
        OutputStream os = getResponse().getOutputStream();
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        InputStream inputStream = null;
        inputStream = new FileInputStream(file);
        getResponse().setContentLength((int) file.length());
        int bytesRead;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                os.write(buffer, 0, bytesRead);
            }
        } finally {
            // Only the file stream is closed here; the response stream is left open.
            inputStream.close();
        }
    }

}
