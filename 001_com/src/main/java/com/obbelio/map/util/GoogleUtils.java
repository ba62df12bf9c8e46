/*
 * Snaps a MapJ view's zoom onto a fixed ladder of 23 power-of-two levels and draws a raster
 * background into a map's Graphics2D. For the "enterprise" key type the image comes from a
 * tile-image processor; for other types it is fetched from the Google Static Maps HTTP API.
 * Workspace and configuration properties choose between a per-workspace ("local") key and a
 * configuration-wide ("global") key, and decide whether the Google background is switched on.
 * renderBackground ties these together: it snaps the zoom with getClosestZoom and getZoomLevel and
 * converts the map centre through the shared, lazily built coordinate transform. It then builds
 * the request, draws the result, and restores the MapJ distance units and numeric coordinate
 * system it changed.
 */
package com.obbelio.map.util;

import com.obbelio.gee.om.GEELayer;
import com.obbelio.gee.om.LayerProjectionType;
import com.obbelio.gee.om.LayerType;
import com.obbelio.gee.wms.map.GoogleStaticMapsParameters;
import com.obbelio.gee.wms.map.WmsImageProcessor;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GoogleUtils {

    /**
     * Number of zoom levels. The level-search loops below use the literal bound 23 rather than
     * this constant.
     */
    public static final int maxZoomLevels = 23;

    /**
     * Built on the first getCoordTransform call and reused after that.
     */
    private static CoordTransform coordTransform = null;

    public static final int TRANSPARENCY_DEFAULT = 50;

    private static final Log log = LogFactory.getLog(GoogleUtils.class);

    /**
     * Shared pattern with no grouping and up to nine fraction digits. renderBackground clones it
     * before formatting because a DecimalFormat instance is not thread-safe.
     */
    private static final DecimalFormat DF = new DecimalFormat("#####.#########");


    public static String PROPERTY_BASEMAP_GOOGLE_ACTIVE = "basemap.google.active";

    public static String PROPERTY_BASEMAP_GOOGLE_ACTIVE_DEFAULT = "true";

    public static String GOOGLE_COORDSYS_CLAUSE = "CoordSys Earth Projection 10, 157, \"m\", 0";

    /**
     * Parsed from GOOGLE_COORDSYS_CLAUSE in the static block. If parsing throws, the error is
     * logged as fatal and this field stays null.
     */
    public static CoordSys GOOGLE_COORDSYS;

    /**
     * Tolerance for getClosestLevel, so a level whose zoom falls below the requested zoom only by
     * rounding still counts as not smaller.
     */
    private static final double DELTA = 1e-6;

    static {

        try {
            GOOGLE_COORDSYS = CoordSys.createFromMapBasic(GOOGLE_COORDSYS_CLAUSE);
        } catch (Exception e) {
            log.fatal("", e);
        }
    }

    /**
     * Boolean.valueOf returns true only for "true", ignoring case, so any other configured value
     * switches the background off. The default is "true".
     */
    public static boolean isActiveInConfig() {
        return Boolean.valueOf(Tools.getString(PROPERTY_BASEMAP_GOOGLE_ACTIVE,
                                                          PROPERTY_BASEMAP_GOOGLE_ACTIVE_DEFAULT));
    }

    /**
     * Same test as isActiveInConfig, but it reads the property from the workspace.
     */
    public static boolean isActiveInProject(Workspace workspace) {
        return Boolean.valueOf(workspace.getProperty(PROPERTY_BASEMAP_GOOGLE_ACTIVE,
                                                                PROPERTY_BASEMAP_GOOGLE_ACTIVE_DEFAULT));
    }

    /**
     * Converts from GOOGLE_COORDSYS to datumless long/lat. renderBackground feeds it the map
     * centre and reads x as longitude and y as latitude.
     */
    public static CoordTransform getCoordTransform() throws Exception {
        if (coordTransform == null) {
            coordTransform = new CoordTransform(GOOGLE_COORDSYS, CoordSys.longLatDatumless);
        }
        return coordTransform;
    }

    /**
     * Each level i has zoom (width/256) * 40075016 / 2^i, and the method returns the i with the
     * smallest absolute difference from zoom. Ties keep the lower level because of the strict
     * comparison. Example with width 512 and zoom 50000000: level 0 gives 80150032 (diff
     * 30150032), level 1 gives 40075016 (diff 9924984) and level 2 gives 20037508 (diff 29962492),
     * so the result is 1.
     */
    public static int getZoomLevel(double zoom, double width) {
        int closestLevel = -1;
        double closestDifference = 1.1;
        for (int i = 0; i < 23; i++) {
            double fTiles = Math.pow(2, i);
            double zoomTile = 40075016 / fTiles;
            double relatedZoom = ((width / 256) * zoomTile);
            double zoomDifference = Math.abs(zoom - relatedZoom);
            if (closestLevel == -1 || zoomDifference < closestDifference) {
                closestLevel = i;
                closestDifference = zoomDifference;
            }
        }
        return (closestLevel);
    }

    /**
     * Runs the same nearest-level search as getZoomLevel but returns that level's zoom instead of
     * its index. In the getZoomLevel example it returns 40075016. Passing this value back to
     * getZoomLevel with the same width lands exactly on the same level.
     */
    public static double getClosestZoom(double zoom, double width) {
        double closestLevel = -1;
        double closestDifference = 1.1;
        double closestZoom = 1.1;
        for (int i = 0; i < 23; i++) {
            double fTiles = Math.pow(2, i);
            double zoomTile = 40075016 / fTiles;
            double relatedZoom = ((width / 256) * zoomTile);
            double zoomDifference = Math.abs(zoom - relatedZoom);
            if (closestLevel == -1 || zoomDifference < closestDifference) {
                closestLevel = i;
                closestDifference = zoomDifference;
                closestZoom = relatedZoom;
            }
        }
        return (closestZoom);
    }

    /**
     * Walks the levels from the widest down; the level zooms strictly decrease, so each level
     * passed is recorded. At the first level whose zoom is below the requested zoom, it returns
     * the previous level's zoom, which is the smallest level zoom not below the request. If even
     * level 0 is below, level 0's zoom is returned. If no level is below, level 22's zoom is
     * returned. Example with width 512 and zoom 50000000: level 0 (80150032) is recorded, level 1
     * (40075016) is below, so the result is 80150032.
     */
    public static double getClosestBiggerZoom(double zoom, double width) {
        double closestLevel = -1;
        double closestDifference = 1.1;
        double closestZoom = 1.1;
        for (int i = 0; i < 23; i++) {
            double fTiles = Math.pow(2, i);
            double zoomTile = 40075016 / fTiles;
            double relatedZoom = ((width / 256) * zoomTile);
            if (relatedZoom < zoom) {
                if (i == 0) {
                    return (relatedZoom);
                } else {
                    return (closestZoom);
                }
            }
            double zoomDifference = relatedZoom - zoom;
            if (closestLevel == -1 || zoomDifference < closestDifference) {
                closestLevel = i;
                closestDifference = zoomDifference;
                closestZoom = relatedZoom;
            }
        }
        return (closestZoom);
    }


    /**
     * With google.keyType absent or "local", the key comes from the workspace (empty if unset).
     * Otherwise the configuration property "google.<globalKeyType>.key" is read; for example,
     * globalKeyType "private" reads "google.private.key".
     */
    public static String getGoogleKey(Workspace workspace) {
        String key = null;
        String type = null;
        if (workspace.getProperty("google.keyType", "local").equals("local")) {
            key = workspace.getProperty("google.localKey", "");
        } else {
            type = workspace.getProperty("google.globalKeyType", "public");
            key = Tools.getString("google." + type + ".key");
        }
        return (key);
    }


    /**
     * Same local/global choice as getGoogleKey, but it reads the static-maps key properties.
     */
    public static String getGoogleStaticKey(Workspace workspace) {
        String key = null;
        String type = null;
        if (workspace.getProperty("google.keyType", "local").equals("local")) {
            key = workspace.getProperty("google.localStaticKey", "");
        } else {
            type = workspace.getProperty("google.globalKeyType", "public");
            key = Tools.getString("google." + type + ".staticKey");
        }
        return (key);
    }


    /**
     * Local keys take their type from google.localKeyType and global keys from
     * google.globalKeyType, both defaulting to "public". renderBackground branches on the values
     * "enterprise", "public" and "private".
     */
    public static String getGoogleType(Workspace workspace) {
        String type = null;
        if (workspace.getProperty("google.keyType", "local").equals("local")) {
            type = workspace.getProperty("google.localKeyType", "public");
        } else {
            type = workspace.getProperty("google.globalKeyType", "public");
        }
        return (type);
    }


    /**
     * Inverse of the level search. The 256.0 makes the division floating-point, since width is an
     * int. Example: level 2 with width 512 gives 2 * 10018754 = 20037508.
     */
    public static double getZoomFromLevel(int zoomlevel, int width) {
        double fTiles = Math.pow(2, zoomlevel);
        double zoomTile = 40075016 / fTiles;
        return ((width / 256.0) * zoomTile);
    }

    /**
     * A null googleType draws nothing. Every Throwable is caught and logged, so a failed
     * background leaves the map render to carry on without it.
     */
    public static void renderBackground(MapWrapper mapWrapper, Graphics2D graphics, String googleType) {
        try {
            if (googleType != null) {

                // Must be set for the static-maps branch; if it is null, locale.getLanguage()
                // throws and the outer catch logs it without drawing anything.
                Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");

                // An absent attribute means true, so by default the map's own zoom is moved to the
                // snapped level.
                boolean needZoomCorrection =
                        mapWrapper.getAttribute("needZoomCorrection") == null ? true : ((Boolean) mapWrapper.getAttribute("needZoomCorrection")).
                                booleanValue();

                log.debug("adding background to map image with type: " + googleType);
                MapJ mapj = mapWrapper.getMapJ();
                log.debug("mapj projection: " + mapj.getDisplayCoordSys().toMapBasicString());
                log.debug("mapj projection: " + mapj.getNumericCoordSys().toMapBasicString());
                // Restored in the finally block even on failure or early return. The setZoom
                // change made below is not part of this restore and stays on the MapJ.
                LinearUnit backupUnit = mapj.getDistanceUnits();
                CoordSys backupCoordSys = mapj.getNumericCoordSys();
                try {
                    // Switched before getZoom is read, so the zoom compared against the level
                    // ladder is in metres.
                    mapj.setDistanceUnits(LinearUnit.meter);
                    int width = (int) mapj.getDeviceBounds().width();
                    int height = (int) mapj.getDeviceBounds().height();
                    // Requested image size. It starts equal to the device size and is rescaled
                    // only when the map keeps its unsnapped zoom.
                    int swidth = (int) mapj.getDeviceBounds().width();
                    int sheight = (int) mapj.getDeviceBounds().height();
                    int zoomlevel;
                    double zoom = mapj.getZoom();
                    double correctedZoom = GoogleUtils.getClosestZoom(zoom, mapj.getDeviceBounds().width());
                    DoublePoint point = new DoublePoint();
                    GoogleUtils.getCoordTransform().forward(mapj.getCenter(), point);
                    // Moving the map onto the snapped zoom makes the fetched image cover exactly
                    // the device area at native size.
                    if (needZoomCorrection) {

                        mapj.setZoom(correctedZoom);
                    }

                    zoomlevel = GoogleUtils.getZoomLevel(correctedZoom, mapj.getDeviceBounds().width());


                    // The map keeps its zoom, so an image at the snapped level is requested with
                    // its size scaled by zoom/correctedZoom and later stretched to the device
                    // size. Example: width 800, zoom 30000000, snapped zoom 31308606.25 (level 2)
                    // gives a ratio of about 1.0436 and swidth 767.
                    if (!needZoomCorrection) {
                        double ratio = correctedZoom / zoom;
                        swidth = (int) Math.round(width / ratio);
                        sheight = (int) Math.round(height / ratio);

                        // Src makes the image pixels replace the destination. The quality hints
                        // smooth the stretch done by drawImage.
                        graphics.setComposite(AlphaComposite.Src);
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                                  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                                                  RenderingHints.VALUE_RENDER_QUALITY);
                        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                                  RenderingHints.VALUE_ANTIALIAS_ON);
                    }


                    String baseURL = null;
                    String type = getGoogleType(mapWrapper.getWorkspace());
                    String key = getGoogleKey(mapWrapper.getWorkspace());
                    BufferedImage image = null;

                    if (type.equals("enterprise")) {

                        // The numeric coordinate system is changed for this branch and put back in
                        // the finally block.
                        mapj.setNumericCoordSys(CoordSys.longLatWGS84);

                        List<GEELayer> layers = new ArrayList<GEELayer>();

                        // The attribute must be present; if it is null, toString throws and the
                        // outer catch logs the failure.
                        JSONObject GFusionMapLayerDefs = (JSONObject) mapWrapper.getAttribute("GFusionMapLayerDefs");
                        log.debug("renderBackground() GFusionMapLayerDefs: " + GFusionMapLayerDefs.toString());

                        JSONArray layersJSON = GFusionMapLayerDefs.getJSONArray("layers");
                        for (int i = 0; i < layersJSON.size(); i++) {
                            JSONObject layerJSON = layersJSON.getJSONObject(i);

                            // globe
                            String globe = key.split("[/]")[1];

                            //layer
                            GEELayer layer = new GEELayer();
                            // The globe name is the second "/"-separated segment of the key, for
                            // example "b" for "a/b/c". A key without "/" throws, and nothing is
                            // drawn.
                            layer.setUrl(key);
                            layer.setGlobe(globe);
                            layer.setLabel("layer" + i);

                            // Only "VectorMapsRaster", in any letter case, yields a vector layer;
                            // every other request type is treated as imagery.
                            if (layerJSON.getString("requestType").equalsIgnoreCase("VectorMapsRaster")) {
                                layer.setLayerType(LayerType.VectorMapsRaster);
                            } else {
                                layer.setLayerType(LayerType.ImageryMaps);
                            }

                            layer.setLayerId(layerJSON.getInt("id"));
                            layer.setProjection(LayerProjectionType.mercator);
                            layer.setVersion(layerJSON.getInt("version"));
                            layer.setGeeName(globe);
                            layers.add(layer);
                        }

                        // Requests the snapped level at the possibly rescaled size, centred on the
                        // converted long/lat point.
                        GoogleStaticMapsParameters params = new GoogleStaticMapsParameters(point.x, point.y, zoomlevel, swidth, sheight, layers, LayerProjectionType.mercator, new Color(15066079));
                        byte[] imageData = WmsImageProcessor.createWmsImage(params);
                        image = ImageIO.read(new ByteArrayInputStream(imageData));


                    } else {
                        baseURL = "http://maps.google.com/maps/api/staticmap?sensor=false";
                        boolean signUrl = false;
                        String staticKey = getGoogleStaticKey(mapWrapper.getWorkspace());
                        // A "public" type above 640 pixels, or a "private" type with a static key
                        // above 2048, returns without drawing anything. A private type with a
                        // blank static key gets no size check, no client parameter and no
                        // signature.
                        if (type.equals("public")) {
                            if (swidth > 640 || sheight > 640) {
                                return;
                            }
                        } else if (type.equals("private")) {
                            if (!StringUtils.isBlank(staticKey)) {
                                signUrl = true;
                                if (swidth > 2048 || sheight > 2048) {
                                    return;
                                }
                                baseURL += "&client=" + key;
                            }
                        }
                        // The "," to "." replacement covers locales whose decimal separator is a
                        // comma, turning "48,8566" into "48.8566". The centre is written latitude
                        // first (point.y), then longitude.
                        DecimalFormat df = (DecimalFormat) DF.clone();
                        String url = baseURL + "&center=" + StringUtils.replace(df.format(point.y), ",", ".") + "," +
                                StringUtils.replace(df.format(point.x), ",", ".") + "&zoom=" + zoomlevel + "&size=" + swidth + "x" +
                                            sheight;
                        // "earth" is also sent as satellite. Any other value adds no maptype, so
                        // the service default applies.
                        if (googleType.equals("satellite")) {
                            url += "&maptype=satellite";
                        } else if (googleType.equals("hybrid")) {
                            url += "&maptype=hybrid";
                        } else if (googleType.equals("terrain")) {
                            url += "&maptype=terrain";
                        } else if (googleType.equals("earth")) {
                            url += "&maptype=satellite";
                        }
                        url += "&language=" + locale.getLanguage();
                        log.debug("Calling google static maps api with url: " + url);
                        // Signing happens after every parameter has been appended, so the signed
                        // string is the final URL.
                        if (signUrl && !StringUtils.isBlank(staticKey)) {
                            url = (new UrlSigner(staticKey)).signRequest(url);
                        }
                        image = ImageIO.read(new URL(url));
                    }

                    // The image is stretched to the full device size; this matches its native size
                    // when zoom correction was applied.
                    graphics.drawImage(image, 0, 0, width, height, null);

                    // The caller's Graphics2D is disposed here after a successful draw, so it must
                    // not be drawn on again. Early returns and failures leave it undisposed.
                    graphics.dispose();
                } finally {
                    mapj.setDistanceUnits(backupUnit);
                    mapj.setNumericCoordSys(backupCoordSys);
                }
            }
        } catch (Throwable e) {
            log.error("Unable to render google background", e);
        }
    }


    /**
     * Keeps the level with the smallest difference relatedZoom - zoom that is above -DELTA, that
     * is, the deepest level whose zoom is still at least the requested zoom. Level 0 is taken
     * unconditionally first, so a zoom wider than level 0 still yields 0. Example with width 512
     * and zoom 50000000: level 0 (diff 30150032) is kept, and level 1 (diff -9924984) and every
     * deeper level are rejected, so the result is 0.
     */
    public static int getClosestLevel(double zoom, double width) {
        int closestLevel = -1;
        double closestDifference = 1.1;
        for (int i = 0; i < 23; i++) {
            double fTiles = Math.pow(2, i);
            double zoomTile = 40075016 / fTiles;
            double relatedZoom = ((width / 256) * zoomTile);
            double zoomDifference = relatedZoom - zoom;
            log.debug("ZoomDifference: " + zoomDifference);
            log.debug("ClosestDifference: " + closestDifference);
            if (closestLevel == -1 || (zoomDifference < closestDifference && zoomDifference > -DELTA)) {
                closestLevel = i;
                log.debug("closestLevel: " + closestLevel);

                closestDifference = zoomDifference;
            }
        }
        log.debug("result: " + closestLevel);
        return (closestLevel);
    }

    /**
     * True only for a "private" key type with an active tiled Google background and a blank static
     * key. That is the case in which renderBackground's private branch adds neither a client
     * parameter nor a signature.
     */
    public static boolean staticMapsNotAvailableForPrivateGoogleMap(Workspace workspace) {
        String type = getGoogleType(workspace);
        boolean retVal = false;
        if ("private".equals(type) && isGoogleBackgroundActive(workspace)) {
            String staticKey = getGoogleStaticKey(workspace);
            if (StringUtils.isBlank(staticKey)) {
                retVal = true;
            }
        }
        return retVal;
    }

    private static boolean isGoogleBackgroundActive(Workspace workspace) {
        // Any one of the four display flags is enough. An absent display.layer.type reads as null
        // and makes the result false.
        boolean googleChosen = Boolean.parseBoolean(workspace.getProperty("display.layer.google.map", "false")) ||
                Boolean.parseBoolean(workspace.getProperty("display.layer.google.hybrid", "false")) ||
                Boolean.parseBoolean(workspace.getProperty("display.layer.google.satellite", "false")) ||
                Boolean.parseBoolean(workspace.getProperty("display.layer.google.terrain", "false"));

        boolean backgroundActive = "tiled".equals(workspace.getProperty("display.layer.type"));
        return googleChosen && backgroundActive;
    }

}
