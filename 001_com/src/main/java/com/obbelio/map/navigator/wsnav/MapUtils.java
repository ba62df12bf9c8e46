/*
 * Builds map images for a workspace and answers yes/no questions about its layers, rasters and
 * base-map settings. Rendering flows through three getMapImage overloads: the first creates a
 * MapWrapper from a workspace key, the second reads the workspace's base-layer type and
 * transparency properties, and the third draws an optional tiled or external background, renders
 * the map onto it, adds a signature watermark and finally the JSON overlays. drawObject turns each
 * overlay into pixels by mapping the map bounds linearly onto the device bounds. The remaining
 * helpers read workspace properties and layers, and keep a comma-joined list of event listeners in
 * one property.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.controller.MapCommandController;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.RasterTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.BingUtils;
import com.obbelio.map.util.GeogratisUtils;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.util.InfoEx;
import com.obbelio.map.util.KMSUtils;
import com.obbelio.map.util.OSMUtils;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;


public class MapUtils {

    static private final Log log = LogFactory.getLog(MapUtils.class);

    /**
     * MapBasic coordinate-system string that the static block and getGoogleMapsInitialView both
     * parse; GOOGLE_PROJECTION below is its prefix without the unit part and is used for substring
     * tests.
     */
    public static final String GOOGLE_PRJ = "CoordSys Earth Projection 10, 157, \"m\", 0";

    /**
     * Stays null if parsing GOOGLE_PRJ in the static block fails; the failure is only logged, so
     * class loading still succeeds.
     */
    public static CoordSys GOOGLE_COORDSYS = null;

    public static final String GOOGLE_PROJECTION = "CoordSys Earth Projection 10, 157";

    /**
     * Upper bound in pixels for a drawn marker's width; MAX_MARKER_HEIGHT bounds the height the
     * same way. Both are mutable statics, so a change affects every later render.
     */
    public static int MAX_MARKER_WIDTH = 38;

    public static int MAX_MARKER_HEIGHT = 38;

    static {
        try {
            GOOGLE_COORDSYS = CoordSys.createFromMapBasic(GOOGLE_PRJ);
        } catch (Exception e) {
            log.fatal("Unable to create google coordsys...", e);
        }
    }

    /**
     * @param workspaceKey
     * @param width     the image width
     * @param height    the image height
     * @return the zoomclosest, centerX, centerY
     * @throws Exception
     */
    public static double[] getGoogleMapsInitialView(
            String workspaceKey, int width, int height) throws Exception {
        double closestGoogleMapsZoom = 0;

        // The key is passed through StringUtil.encode before lookup, so callers pass the raw key.
        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

        // get info from the saved workspaces
        CoordSys coordSys = CoordSys.createFromMapBasic(workspace.getGeoset()
                .getCoordSys());

        DoublePoint centerPoint = new DoublePoint(workspace.getGeoset().getCenter().getX(),
                workspace.getGeoset().getCenter().getY());

        // get the mapj info
        MapJ mapj = new MapJ();

        // The MapJ is first set up in the workspace's own coordinate system, so the saved center
        // and zoom are applied in the units they were stored in.
        mapj.setDisplayCoordSys(coordSys);
        mapj.setNumericCoordSys(coordSys);
        mapj.setDeviceBounds(new DoubleRect(0,0,width ,height));
        mapj.setCenter(centerPoint);
        mapj.setDistanceUnits(UnitFactory.createLinearUnit(workspace
                .getGeoset().getZoom().getUnit()));
        // The zoom is applied in the distance unit saved with the geoset, such as kilometres or
        // miles.
        mapj.setZoom(workspace.getGeoset().getZoom().getZoom());
        // Only after the view is fixed are the display and numeric systems switched to GOOGLE_PRJ
        // and the units to metres, so that the mapj.getZoom() read below is taken in those
        // settings.
        mapj.setDisplayCoordSys(CoordSys.createFromMapBasic(GOOGLE_PRJ));
        mapj.setNumericCoordSys(CoordSys.createFromMapBasic(GOOGLE_PRJ));
        mapj.setDistanceUnits(LinearUnit.meter);

        // transfrom the center
        CoordTransform transform = new CoordTransform(coordSys,
                CoordSys.longLatWGS84);
        // Maps the center from the workspace system to WGS84 longitude/latitude; the returned x
        // and y are read from centerPoint after this call.
        transform.forward(centerPoint);

        // get the closest google level
        closestGoogleMapsZoom = GoogleUtils.getClosestZoom(mapj.getZoom(), mapj
                .getDeviceBounds().width());
        //get the zoom level
        int zoomlevel = GoogleUtils.getZoomLevel(closestGoogleMapsZoom,
                mapj.getDeviceBounds().width());

        // The integer zoom level is widened to double so all three values fit one array, in the
        // order zoom level, center x, center y.
        return new double[]{zoomlevel, centerPoint.x, centerPoint.y}; //zoom,center x, center y

    }

    /**
     * Returns an image of the visible map
     * @param workspaceKey
     * @param mimeType
     * @param width
     * @param height
     * @return
     * @throws Exception
     */
    public static BufferedImage getMapImage(String workspaceKey,
                                            String mimeType, int width, int height, boolean useSignature)
            throws Exception {

        // A fresh wrapper is built per call from the workspace key, so settings made here do not
        // carry over to other renders.
        MapWrapper mapWrapper = new MapWrapper(workspaceKey);
        // add the locale and size
        mapWrapper.setAttribute("preferredLocale", Locale.getDefault());
        // Device bounds must be set before rendering, because the background helpers and the
        // overlay pixel maths both size their work from them.
        mapWrapper.getMapJ().setDeviceBounds(new DoubleRect(0,0,width,height));
        return getMapImage(mapWrapper, mimeType, useSignature);
    }


    /**
     * Returns an image of the visible map
     *
     * @param mapWrapper
     * @param mimeType
     * @param useSignature
     * @return
     * @throws Exception
     */
    public static BufferedImage getMapImage(MapWrapper mapWrapper,
                                            String mimeType, boolean useSignature) throws Exception {
        String sMapType = "";
        String sBaseMap = "";
        // With no active base layer both strings stay empty, no base-map flag matches in the full
        // overload, and the map is returned without a background.
        BaseLayer baseLayer = BaseLayerFactory.getActiveBaseLayer(mapWrapper.getWorkspace());
        if (baseLayer != null) {
            sBaseMap = baseLayer.getBaseLayerType();
            // For a tiled base layer the tiled subtype is used instead, so a tiled Google, OSM or
            // Bing layer matches its flag in the full overload.
            if (sBaseMap.equals(BaseLayer.BASE_LAYER_TYPE_TILED))
                sBaseMap = baseLayer.getTiledLayerType();
            sMapType = baseLayer.getDefault();
        }
        // Defaults to 50 when unset; a non-numeric property makes the Integer constructor throw
        // NumberFormatException.
        int transparency = new Integer(mapWrapper.getWorkspace().getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY, "50")).intValue();
        // Anything other than "true", ignoring case, reads as false, which later forces the map
        // layer to full opacity.
        boolean transparent = Boolean.parseBoolean(mapWrapper.getWorkspace().getProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENT, "false"));
        // No overlay data is passed, so drawClustersAndMarkers returns at once.
        return getMapImage(transparent, transparency, mapWrapper, sMapType, mimeType, useSignature, sBaseMap, null);
    }


    /**
     * Renders the full image in order: background, map, composite, signature, overlays. The map is
     * drawn onto the background with opacity (100 - transparency) / 100, so transparency 50 gives
     * 0.5 and transparency 0 gives 1.0. When transparent is false, transparency is forced to 0, so
     * the map fully covers the background. sBaseMap chooses the background source, sMapType is
     * passed on to the tile renderer, and JSONData holds layers of overlay objects.
     */
    @SuppressWarnings("unchecked")
    public static BufferedImage getMapImage(boolean transparent, Integer transparency, MapWrapper mapWrapper,
                                            String sMapType, String mimeType, boolean useSignature, String sBaseMap, JSONArray JSONData) throws Exception {
        log.debug("mapj bounds: " + mapWrapper.getMapJ().getBounds());
        // Each flag compares case-insensitively against one base-layer constant; a base map
        // matching none of them gives no background.
        Boolean useGoogleMap = Boolean.valueOf(sBaseMap.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_TILED_GOOGLE));
        Boolean useOsmMap = Boolean.valueOf(sBaseMap.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_TILED_OSM));
        Boolean useGeogratisMap = Boolean.valueOf(sBaseMap.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_GEOGRATIS));
        Boolean useBingMap = Boolean.valueOf(sBaseMap.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_TILED_BING));
        Boolean useKmsMap = Boolean.valueOf(sBaseMap.equalsIgnoreCase(BaseLayer.BASE_LAYER_TYPE_KMS));
        BufferedImage background = null;

        // Each background image has the device-bounds size, so it lines up pixel for pixel with
        // the rendered map.
        if (useGoogleMap)
            background = getGoogleImage(mapWrapper, sMapType);
        if (useOsmMap)
            background = getOsmImage(mapWrapper, sMapType);
        if (useGeogratisMap) {
            background = getGeogratisImage(mapWrapper, sMapType);
        }
        if (useBingMap)
            background = getBingImage(mapWrapper, sMapType);
        if (useKmsMap)
            background = getKmsImage(mapWrapper);
        log.debug("mapj bounds: " + mapWrapper.getMapJ().getBounds());

        // An InfoEx renderer listener is asked to be removed before the render command runs, and a
        // new one is added once it has finished.
        mapWrapper.removeRendererListener(new InfoEx());

        // The render goes through the shared map controller, and the result is an encoded byte
        // stream in mimeType, not an image object.
        DefaultRenderMapCommand cmd = new DefaultRenderMapCommand(null,
                mapWrapper, mimeType, null, null);
        MapCommandController.getMapController().execute(cmd);

        mapWrapper.addRenderListener(new InfoEx());

        // ImageIO must be able to decode the chosen mimeType, or read returns null and the
        // compositing and drawing below fail.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(cmd.getImageStream()));

        // The null check covers a base-map match whose helper gave no image; in that case the
        // plain map image is kept.
        if ((useGoogleMap || useOsmMap || useGeogratisMap || useBingMap || useKmsMap) && background != null) {
            Graphics2D bckG = background.createGraphics();
            if (!transparent)
                transparency = 0;
            bckG.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
                    (100f - transparency ) / 100f));
            bckG.drawImage(image, null, 0, 0);
            // From here on the composited background is the working image, so the signature and
            // overlays are drawn on top of both layers.
            image = background;
        }
        if (useSignature) {
            SignatureRenderer sign = new SignatureRenderer();
            BufferedImage watermark = sign.getSignature(mapWrapper);
            if (watermark != null) {
                Graphics2D g = image.createGraphics();
                // For Google, Bing and OSM backgrounds the watermark sits in the bottom-right
                // corner, raised 17 pixels above the bottom edge; for other backgrounds it is
                // raised by the watermark's minY.
                if (useGoogleMap || useBingMap || useOsmMap)
                    g.drawImage(watermark, image.getWidth() - watermark.getWidth(), image.getHeight() - watermark.getHeight() - 17, null);
                else
                    g.drawImage(watermark, image.getWidth() - watermark.getWidth(), image.getHeight() - watermark.getHeight() - watermark.getMinY(), null);
            }
        }
        // Overlays are drawn last, so markers and shapes stay above the map, the background and
        // the signature.
        drawClustersAndMarkers(image, mapWrapper, JSONData);
        return image;
    }


    /**
     * JSONData is an array of layers, each an array of objects. An object of type "collection" is
     * opened one level, and each entry in its "geometries" array is drawn on its own. Every other
     * object goes straight to drawObject. Null or empty data draws nothing.
     */
    public static void drawClustersAndMarkers(BufferedImage image, MapWrapper mapWrapper, JSONArray JSONData) throws Exception {
        if (JSONData == null || JSONData.size() <= 0) return;
        // Bounds are read once from the MapJ and shared by all objects, so every overlay uses the
        // same map-to-pixel mapping.
        DoubleRect mapbounds = mapWrapper.getMapJ().getBounds();
        DoubleRect size = mapWrapper.getMapJ().getDeviceBounds();
        Double xmax = mapbounds.xmax;
        Double xmin = mapbounds.xmin;
        Double ymax = mapbounds.ymax;
        Double ymin = mapbounds.ymin;
        for (int k = 0; k < JSONData.size(); k++) {
            JSONArray layer = (JSONArray) JSONData.get(k);
            for (int i = 0; i < layer.size(); i++) {
                JSONObject obj = (JSONObject) layer.get(i);
                if (obj.get("type").equals("collection")) {
                    for (int z = 0; z < ((JSONArray) obj.get("geometries")).size(); z++) {
                        JSONObject objGeo = (JSONObject) ((JSONArray) obj.get("geometries")).get(z);
                        drawObject(size, xmin, ymin, xmax, ymax, image, objGeo);
                    }
                } else
                    drawObject(size, xmin, ymin, xmax, ymax, image, obj);
            }
        }
    }


    /**
     * Draws one overlay object of type marker, clusters, line, linearring or polygon; any other
     * type draws nothing. A point (x, y) maps to pixel x (x - xmin) / (xmax - xmin) * width and
     * pixel y height - (y - ymin) / (ymax - ymin) * height; y is flipped because image rows grow
     * downward. Example: bounds 0..1000 on both axes and a 500x400 image give point (250, 250) the
     * pixel (125, 300). Every object must carry a "type" key, or the first equals call throws.
     */
    public static void drawObject(DoubleRect size, Double xmin, Double ymin, Double xmax, Double ymax, BufferedImage image, JSONObject obj) throws Exception {
        if (obj.get("type").equals("marker")) {
                Graphics2D g = image.createGraphics();

                // The marker image is loaded over the network from the object's "url" on every
                // call; nothing is cached.
                BufferedImage bi = ImageIO.read(toMarkerUrl((String) obj.get("url")));

                int height = bi.getHeight();
                int width =  bi.getWidth();
                // Height and width are clamped separately, so a 76x38 image is drawn squeezed to
                // 38x38 rather than scaled in proportion.
                if (height > MAX_MARKER_HEIGHT)
                    height = MAX_MARKER_HEIGHT;
                if (width > MAX_MARKER_WIDTH)
                    width = MAX_MARKER_WIDTH;

                Double x = ((Number) obj.get("x")).doubleValue();
                Double y = ((Number) obj.get("y")).doubleValue();
                // Subtracting half the width centres the marker on the point; width / 2 is integer
                // division, so a width of 37 gives an 18-pixel shift.
                Double px = (x - xmin) / (xmax - xmin) * size.width() - width / 2;
                // Subtracting the full height puts the marker's bottom edge on the point, not its
                // centre; with the earlier example and a 38-pixel marker, py is 300 - 38 = 262.
                Double py = size.height() - ((y - ymin) / (ymax - ymin) * size.height()) - height;

                // Double.intValue truncates toward zero, so fractional positions are cut, not
                // rounded.
                g.drawImage(bi, px.intValue(), py.intValue(), width, height, null);

            } else if (obj.get("type").equals("clusters")) {
                // Each cluster needs numeric "x", "y" and an "n" count; n must be a Long, which is
                // how json-simple parses whole numbers.
                JSONArray clusters = (JSONArray) obj.get("clusters");

                for (int l = 0; l < clusters.size(); l++) {
                    JSONObject cluster = (JSONObject) clusters.get(l);
                    Double x = ((Number) cluster.get("x")).doubleValue();
                    Double y = ((Number) cluster.get("y")).doubleValue();
                    Long n = (Long) cluster.get("n");

                    int nOvalWidth = 35;
                    int nOvalHeight = 35;

                    // The 35x35 circle is centred on the cluster point; 35 / 2 is 17 in integer
                    // division.
                    Double px = (x - xmin) / (xmax - xmin) * size.width() - nOvalWidth / 2;
                    Double py = size.height() - ((y - ymin) / (ymax - ymin) * size.height()) - nOvalHeight / 2;

                    Stroke s = new BasicStroke(2);

                    Graphics2D g = image.createGraphics();
                    g.setStroke(s);
                    // The circle is filled in blue at 30% opacity, so the map stays visible
                    // beneath it.
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
                    g.setColor(Color.blue);
                    g.fillOval(px.intValue(), py.intValue(), nOvalWidth, nOvalHeight);

                    Graphics2D gs = image.createGraphics();
                    gs.setColor(Color.white);

                    Font font = new Font("Arial", Font.BOLD, 12);
                    gs.setFont(font);
                    gs.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                    // The count is drawn in white at 80% opacity; the -2 and +5 offsets place the
                    // text near the circle's centre, but text width is not measured, so longer
                    // counts lean to the right.
                    gs.drawString(n.toString(), px.intValue() + nOvalWidth / 2 - 2, py.intValue() + nOvalHeight / 2 + 5);
                }

            } else if (obj.get("type").equals("line")) {
                // Each point needs numeric "x" and "y"; here the pixel position is not shifted, as
                // it is for markers, because lines pass through their points.
                JSONArray points = (JSONArray) obj.get("points");

                Graphics2D g = image.createGraphics();
                int[] pointsx = new int[points.size()];
                int[] pointsy = new int[points.size()];
                for (int j = 0; j < points.size(); j++) {
                    JSONObject point = (JSONObject) points.get(j);
                    Double x = ((Number) point.get("x")).doubleValue();
                    Double y = ((Number) point.get("y")).doubleValue();

                    Double px = (x - xmin) / (xmax - xmin) * size.width();
                    Double py = size.height() - ((y - ymin) / (ymax - ymin) * size.height());
                    pointsx[j] = px.intValue();
                    pointsy[j] = py.intValue();
                }

                float strokeWidth = 3;
                // Style values are read as strings: strokeWidth and strokeOpacity go through
                // Float.valueOf, so a numeric JSON value would fail the String cast. Defaults are
                // a width of 3, opacity 0.5 and blue.
                if (obj.get("strokeWidth") != null && !obj.get("strokeWidth").equals("")) {
                    strokeWidth = Float.valueOf((String) obj.get("strokeWidth"));
                }

                g.setStroke(new BasicStroke(strokeWidth));
                float alpha = 0.5f;
                if (obj.get("strokeOpacity") != null && !obj.get("strokeOpacity").equals("")) {
                    alpha = Float.valueOf((String) obj.get("strokeOpacity"));
                }
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                if (obj.get("strokeColor") != null && !((String) obj.get("strokeColor")).equals("")) {
                    g.setColor(MapUtils.getColor((String) obj.get("strokeColor")));
                } else {
                    g.setColor(Color.BLUE);
                }
                // drawPolyline leaves the shape open; a polyline of one point draws nothing
                // visible.
                g.drawPolyline(pointsx, pointsy, points.size());
            } else if (obj.get("type").equals("linearring")) {
                // A linearring is one closed shape, built as a path: the first point starts it,
                // each later point adds a segment, and closePath joins the last point back to the
                // first.
                JSONArray points = (JSONArray) obj.get("points");
                // The even-odd rule decides which areas a self-crossing ring fills.
                GeneralPath polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, points.size());
                boolean isFirst = true;
                for (int a = 0; a < points.size(); a++) {
                    JSONObject point = (JSONObject) points.get(a);
                    Double x = ((Number) point.get("x")).doubleValue();
                    Double y = ((Number) point.get("y")).doubleValue();

                    Double px = (x - xmin) / (xmax - xmin) * size.width();
                    Double py = size.height() - ((y - ymin) / (ymax - ymin) * size.height());
                    if (isFirst)
                        polygon.moveTo(px, py);
                    else
                        polygon.lineTo(px, py);
                    isFirst = false;
                }
                polygon.closePath();

                Graphics2D g = image.createGraphics();

                float strokeWidth = 3;
                if (obj.get("strokeWidth") != null && !obj.get("strokeWidth").equals("")) {
                    strokeWidth = Float.valueOf((String) obj.get("strokeWidth"));
                }

                g.setStroke(new BasicStroke(strokeWidth));
                float alpha = 0.5f;
                if (obj.get("strokeOpacity") != null && !obj.get("strokeOpacity").equals("")) {
                    alpha = Float.valueOf((String) obj.get("strokeOpacity"));
                }
                g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                // The fill is drawn only when fillColor is given and uses the same alpha as the
                // stroke; the outline is then drawn over it, in blue if strokeColor is empty.
                if (obj.get("fillColor") != null && !obj.get("fillColor").equals("")) {
                    g.setPaint(MapUtils.getColor((String) obj.get("fillColor")));
                    g.fill(polygon);
                }
                if (obj.get("strokeColor") != null && !obj.get("strokeColor").equals("")) {
                    g.setPaint(MapUtils.getColor((String) obj.get("strokeColor")));
                } else {
                    g.setPaint(Color.BLUE);
                }
                g.draw(polygon);
            } else if (obj.get("type").equals("polygon")) {
                // A polygon holds several rings under "linearrings"; each ring is its own path
                // with its own Graphics2D, and all take their stroke, opacity and colours from the
                // parent object, not the ring.
                JSONArray linearrings = (JSONArray) obj.get("linearrings");
                for (int j = 0; j < linearrings.size(); j++) {
                    JSONObject linearring = (JSONObject) linearrings.get(j);
                    JSONArray points = (JSONArray) linearring.get("points");

                    GeneralPath polygon = new GeneralPath(GeneralPath.WIND_EVEN_ODD, points.size());
                    boolean isFirst = true;
                    for (int a = 0; a < points.size(); a++) {
                        JSONObject point = (JSONObject) points.get(a);
                        Double x;
                        // Whole-number coordinates come back from json-simple as Long and others
                        // as Double, so both types are accepted here; any other type fails the
                        // Double cast.
                        if (point.get("x") instanceof Long)
                            x = ((Long) point.get("x")).doubleValue();
                        else
                            x = (Double) point.get("x");
                        Double y;
                        if (point.get("y") instanceof Long)
                            y = ((Long) point.get("y")).doubleValue();
                        else
                            y = (Double) point.get("y");

                        Double px = (x - xmin) / (xmax - xmin) * size.width();
                        Double py = size.height() - ((y - ymin) / (ymax - ymin) * size.height());
                        if (isFirst)
                            polygon.moveTo(px, py);
                        else
                            polygon.lineTo(px, py);
                        isFirst = false;
                    }
                    polygon.closePath();

                    // The ring is filled and then stroked before the next ring starts, so a later
                    // ring paints over an earlier one where they overlap.
                    Graphics2D g = image.createGraphics();

                    float strokeWidth = 3;
                    if (obj.get("strokeWidth") != null && !obj.get("strokeWidth").equals("")) {
                        strokeWidth = Float.valueOf((String) obj.get("strokeWidth"));
                    }

                    g.setStroke(new BasicStroke(strokeWidth));
                    float alpha = 0.5f;
                    if (obj.get("strokeOpacity") != null && !obj.get("strokeOpacity").equals("")) {
                        alpha = Float.valueOf((String) obj.get("strokeOpacity"));
                    }
                    g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                    if (obj.get("fillColor") != null && !obj.get("fillColor").equals("")) {
                        g.setPaint(MapUtils.getColor((String) obj.get("fillColor")));
                        g.fill(polygon);
                    }
                    if (obj.get("strokeColor") != null && !obj.get("strokeColor").equals("")) {
                        g.setPaint(MapUtils.getColor((String) obj.get("strokeColor")));
                    } else {
                        g.setPaint(Color.BLUE);
                    }
                    g.draw(polygon);
                }

            }
    }

    private static URL toMarkerUrl(String value) throws MalformedURLException {
        URL url = new URL(value.replace("https", "http").replace(":443/", "/"));
        String protocol = url.getProtocol();
        if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol))
            throw new MalformedURLException("Unsupported marker URL protocol: " + protocol);
        return url;
    }

    /**
     * A value starting with "#" is read as three two-digit hex pairs: "#FF8000" gives red 255,
     * green 128, blue 0. The # form needs at least 7 characters, or substring throws; an empty
     * string throws at the first check. Other values go to stringToColor.
     */
    public static Color getColor(String sRGB){
        Color color;
        if (sRGB.substring(0, 1).equals("#")) {
                String sR = sRGB.substring(1, 3);
                String sG = sRGB.substring(3, 5);
                String sB = sRGB.substring(5, 7);
                int iR = Integer.valueOf(sR, 16);
                int iG = Integer.valueOf(sG, 16);
                int iB = Integer.valueOf(sB, 16);
                color = new Color(iR, iG, iB);
            } else 
            {
                color = stringToColor(sRGB);
        }
        return color;
    }

    /**
     * Resolves a colour in three steps: Color.decode for numeric strings such as "0xFF0000" or
     * "16711680", then a public static Color field with exactly that name, such as "red" or "RED",
     * and black for null or anything else.
     */
    public static java.awt.Color stringToColor(String value) {
    // If we can't figure out the color just default to black.
    if (value == null) {
        return java.awt.Color.black;
    }


    try {
        return java.awt.Color.decode(value);
    } catch (NumberFormatException nfe) {
        try {
            /* Reflect to get value of java.awt.Color fields. */
            java.lang.reflect.Field f =
            java.awt.Color.class.getField(value);
            // The field is static, so null is passed as the instance; a field that is not a Color
            // fails the cast and falls back to black.
            return (java.awt.Color)f.get(null);
        } catch (Exception ce) {
            return java.awt.Color.black;
        }
    }
    }


    /**
     * Returns true if all rasters in the workspace have google projection
     *
     * @param workspaceKey
     * @return
     * @throws Exception
     */
    public static boolean verifyRasterProjections(String workspaceKey)
            throws Exception {

        // Both string-key overloads look up the workspace the same way and pass it to the
        // Workspace overload.
        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

        return MapUtils.verifyRasterProjections(workspace);
    }
    public static boolean verifyEarthRasterProjections(String workspaceKey)
            throws Exception {

        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

        return MapUtils.verifyEarthRasterProjections(workspace);
    }
    public static boolean verifyAlphaSettings(String workspaceKey)
            throws Exception {

        Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));

        return MapUtils.verifyAlphaSettings(workspace);
    }
    /**
     * True as soon as any layer in the geoset has alpha above zero; an empty geoset gives false.
     */
    public static boolean verifyAlphaSettings(Workspace workspace) throws Exception {

        for (int i =0; i < workspace.getGeoset().size(); i++) {
            LayerInterface li = workspace.getGeoset().layerAt(i);
            if (li.getAlpha() > 0)
                return true;
        }
        return false;
    }
    /**
     * Returns TRUE if the workspace is configured to support the map displays
     *
     * @param workspace
     * @return
     */
    public static boolean hasGoogleMapsOption(Workspace workspace) {
        // Each of the four Google layer properties counts only when it is exactly "true",
        // case-sensitive; a missing property reads as null, which does not match.
        String googleLayerMap = workspace
                .getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP);
        String googleLayerSatellite = workspace
                .getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE);
        String googleLayerHybrid = workspace
                .getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID);
        String googleLayerTerrain = workspace
                .getProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN);

        if ("true".equals(googleLayerMap)
                || "true".equals(googleLayerSatellite)
                || "true".equals(googleLayerHybrid)
                || "true".equals(googleLayerTerrain))
            return true;

        return false;
    }


    /**
     * Returns true if google earth option is available for this workspace in
     * the web application
     *
     * @param workspace
     * @return
     */
    public static boolean hasGoogleEarthOption(Workspace workspace) {
        String googleLayerEarth = workspace.getProperty(
                GoogleLayer.WORKSPACE_PROPERTY_LAYER_EARTH, "false");

        if ("true".equals(googleLayerEarth))
            return true;

        return false;
    }
    /**
     * True only when the Bing active property is exactly "true"; a missing property defaults to
     * "false".
     */
    public static boolean hasBingLayerOption(Workspace workspace) {
        String binglayer = workspace.getProperty(
                BingLayer.WORKSPACE_PROPERTY_ACTIVE, "false");

        if ("true".equals(binglayer))
            return true;

        return false;
    }


    /**
     * Returns TRUE if embedding google earth is enabled for this workspace
     * @param workspace
     * @return
     */
    public static boolean hasGoogleEarthDesktopOption(Workspace workspace) {
        String googleLayerEarth = workspace
                .getProperty(GoogleLayer.WORKSPACE_PROPERTY_EMBED_ENABLED_EARTH,
                        "false");

        return "true".equals(googleLayerEarth);
    }


    /**
     * Saves the listeners to the workspace
     * @param listeners
     */
    public static void saveListeners(Workspace workspace, List<String> listeners) {
        // An empty list removes the property rather than storing an empty string, so
        // getListenersList later returns an empty list.
        if (listeners.size() == 0){
            workspace.removeProperty("mapEventListeners");
            return;
        }
        String temp = "";
        final String DELIMITER = ",";
        // Names are joined with commas, so ["a", "b"] is stored as "a,b"; a name that contains a
        // comma would be split into two names when read back.
        for (int i = 0; i < listeners.size(); i++) {
            if (i > 0)
                temp += DELIMITER;
            temp += listeners.get(i);
        }
        workspace.setProperty("mapEventListeners", temp);
    }


    /**
     * Adds the listener to the workspace properties
     *
     * @param workspace
     * @param listener
     * @throws Exception
     */
    public static void addListener(Workspace workspace, String listener)
            throws Exception {

        // The stored list is read, the name is added only if absent so no duplicates arise, and
        // the whole list is written back.
        List<String> listeners = getListenersList(workspace);
        if (!listeners.contains(listener))
            listeners.add(listener);

        saveListeners(workspace, listeners);
    }


    /**
     * Returns the listeners from a workspace
     *
     * @param workspace
     * @return
     * @throws Exception
     */
    public static List<String> getListenersList(Workspace workspace)
            throws Exception {

        // A missing property gives an empty list; an empty but present property splits to one
        // empty name.
        String value = workspace.getProperty("mapEventListeners");
        if (value == null)
            return new ArrayList<String>();

        // The result is copied into a new ArrayList so callers can add and remove; Arrays.asList
        // alone is fixed-size.
        return new ArrayList<String>(Arrays.asList(value.split("[,]")));
    }


    public static void removeListener(Workspace workspace, String listener)
            throws Exception {

        // Only the first equal entry is removed; the list is written back even when nothing
        // changed.
        List<String> listeners = getListenersList(workspace);
        if (listeners.contains(listener))
            listeners.remove(listener);

        saveListeners(workspace, listeners);
    }


    /**
     * Returns TRUE if the workspace has WMS's and they have been projected to un-supported projections
     *
     * @param workspace
     * @return
     */
    public static boolean isWMS(Workspace workspace) {

        // True as soon as one table of type "wms", ignoring case, has a coordinate-system
        // definition that does not contain GOOGLE_PROJECTION; tables of other types are never
        // checked.
        Table[] tables  = workspace.getTables();

        for (Table table : tables) {

            if ("wms".equals(table.getMapInfoTable().getType().toLowerCase()) && 
                    !table.getMapInfoTable().getCoordSysDefinition().contains(GOOGLE_PROJECTION))
                return true;

        }

        return false;
    }


    /**
     * Returns the google image
     *
     * @param mapWrapper
     * @return
     */
    private static BufferedImage getGoogleImage(MapWrapper mapWrapper, String sMapType) {

        // Device-bounds width and height are truncated to int for the image size, which matches
        // the rendered map image.
        DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();
        BufferedImage bufferedImage = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();

        // The image starts fully transparent (ARGB), and the tile renderer paints the Google tiles
        // for sMapType into it.
        GoogleUtils.renderBackground(mapWrapper, graphics2D, sMapType);

        return bufferedImage;
    }


    /**
     * Returns the OSM image
     *
     * @param mapWrapper
     * @return
     */
    private static BufferedImage getOsmImage(MapWrapper mapWrapper, String sMapType) {

        // Same pattern as the Google helper, with OSMUtils painting the tiles.
        DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();
        BufferedImage bufferedImage = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();

        OSMUtils.renderBackground(mapWrapper, graphics2D, sMapType);

        return bufferedImage;
    }

    /**
     * Same pattern, with GeogratisUtils painting the background for sMapType.
     */
    private static BufferedImage getGeogratisImage(MapWrapper mapWrapper, String sMapType) {

        DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();
        BufferedImage bufferedImage = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();

        GeogratisUtils.renderBackground(mapWrapper, graphics2D, sMapType);

        return bufferedImage;
    }

    /**
     * Same pattern, with BingUtils painting the background for sMapType.
     */
    private static BufferedImage getBingImage(MapWrapper mapWrapper, String sMapType){
        DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();
        BufferedImage bufferedImage = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();

        BingUtils.renderBackground(mapWrapper, graphics2D, sMapType);

        return bufferedImage;
    }   
    /**
     * Same pattern, but KMSUtils takes no map type.
     */
    private static BufferedImage getKmsImage(MapWrapper mapWrapper) {

        DoubleRect rect = mapWrapper.getMapJ().getDeviceBounds();
        BufferedImage bufferedImage = new BufferedImage((int) rect.width(), (int) rect.height(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics2D = bufferedImage.createGraphics();

        KMSUtils.renderBackground(mapWrapper, graphics2D);

        return bufferedImage;
    }


    /**
     * Walks the geoset layers; only table layers whose table is a RasterTable are tested. Returns
     * false at the first raster whose definition lacks GOOGLE_PROJECTION, and true when every
     * raster has it or there are no rasters.
     */
    public static boolean verifyRasterProjections(Workspace workspace) {

        for (int i=0; i < workspace.getGeoset().size(); i++) {

            LayerInterface li = workspace.getGeoset().layerAt(i);

            if (li instanceof TableLayer) {

                Table table = workspace.getTable(li.getName());

                if (table instanceof RasterTable) {

                    RasterTable rt = (RasterTable)table;

                    // This is a substring test on the definition text, so any definition that
                    // begins with the projection prefix passes, whatever follows it.
                    if (!rt.getCoordSysDefinition().contains(MapUtils.GOOGLE_PROJECTION))
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Same walk as verifyRasterProjections, but each raster's definition must contain the fixed
     * string on the check below; no rasters also gives true.
     */
    public static boolean verifyEarthRasterProjections(Workspace workspace) {

        for (int i=0; i < workspace.getGeoset().size(); i++) {

            LayerInterface li = workspace.getGeoset().layerAt(i);

            if (li instanceof TableLayer) {

                Table table = workspace.getTable(li.getName());

                if (table instanceof RasterTable) {

                    RasterTable rt = (RasterTable)table;

                    if (!rt.getCoordSysDefinition().contains("CoordSys Earth Projection 1, 104"))
                        return false;
                }
            }
        }

        return true;
    }
    /**
     * Checks if the rasters of the workspace conflict with the coordsys of the base workspace
     * @param baseWorkspace
     * @param workspace
     * @return
     */
    public static boolean hasRasterConflicts(Workspace baseWorkspace, Workspace workspace) throws Exception {
        // Without a raster there is never a conflict; with one, the two geosets' coordinate
        // systems are compared with equivalent rather than by text, so equivalent systems written
        // differently do not conflict.
        if (hasRaster(workspace)){
            CoordSys coordsys1 = CoordSys.createFromMapBasic(workspace.getGeoset().getCoordSys());
            CoordSys coordsys2 = CoordSys.createFromMapBasic(baseWorkspace.getGeoset().getCoordSys());
            return !coordsys1.equivalent(coordsys2);
        }
        else
            return false;

    }


    /**
     * True at the first table layer whose table is a RasterTable; layers that are not table layers
     * are skipped.
     */
    public static boolean hasRaster(Workspace workspace) {

        for (int i=0; i < workspace.getGeoset().size(); i++) {

            LayerInterface li = workspace.getGeoset().layerAt(i);

            if (li instanceof TableLayer) {

                Table table = workspace.getTable(li.getName());

                if (table instanceof RasterTable) {

                    return true;

                }
            }
        }

        return false;
    }
}
