/*
 * Draws a static-map image from an external map service as the background of a map view, then
 * paints white bands over any part of the view that lies past a fixed coordinate limit.
 * renderBackground reads the view state from the wrapped MapJ and may snap its zoom. It builds a
 * request URL from the transformed center, zoom level and image size, draws the fetched image, and
 * then works out the white margins from the map bounds. The MapJ's distance units and numeric
 * coordinate system are saved first and restored in a finally block. Two helpers read whether the
 * background is enabled, one from global configuration and one from a workspace property.
 */
package com.obbelio.map.util;

import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OSMUtils {
    private static final Log log = LogFactory.getLog(OSMUtils.class);

    /**
     * Coordinate bound used on each axis, positive and negative, past which the view is painted
     * white; it is compared against the mapj bounds.
     */
    private static Double EARTH_LIMIT = 20037508d;

    public static String PROPERTY_BASEMAP_OSM_ACTIVE = "basemap.osm.active";
	  public static String PROPERTY_BASEMAP_OSM_ACTIVE_DEFAULT = "true";

	  /**
	   * Boolean.valueOf is true only for the text "true" in any letter case, so any other
	   * configured value disables the background; an absent property falls back to the default
	   * "true".
	   */
	  public static boolean isActiveInConfig() {
		    return Boolean.valueOf(Tools.getString(
		        PROPERTY_BASEMAP_OSM_ACTIVE,
		        PROPERTY_BASEMAP_OSM_ACTIVE_DEFAULT)).booleanValue();
	  }
	  
	  /**
	   * Same rule as isActiveInConfig, but read from the given workspace's properties, so the
	   * setting can differ per workspace.
	   */
	  public static boolean isActiveInProject(Workspace workspace) {
		    return Boolean.valueOf(workspace.getProperty(
		    		PROPERTY_BASEMAP_OSM_ACTIVE,
		    		PROPERTY_BASEMAP_OSM_ACTIVE_DEFAULT)).booleanValue();
	  }

	  public static void renderBackground(MapWrapper mapWrapper, Graphics2D	graphics, String sMapType) {
	        try {
	            // A missing attribute counts as true, which snaps the MapJ zoom to a zoom the map
	            // service supports; when false, the MapJ keeps its zoom and the fetched image is
	            // scaled to fit instead.
	            boolean needZoomCorrection = (mapWrapper.getAttribute("needZoomCorrection") == null) ? true : ((Boolean)mapWrapper.getAttribute("needZoomCorrection")).booleanValue();

	        	log.debug("Adding OSM background, type: " + sMapType);
	            MapJ mapj = mapWrapper.getMapJ();
	            log.debug("Adding OSM background, display mapj projection: " + mapj.getDisplayCoordSys().toMapBasicString());
	            log.debug("Adding OSM background, numeric mapj projection: " + mapj.getNumericCoordSys().toMapBasicString());

	            LinearUnit backupUnit = mapj.getDistanceUnits();
	            CoordSys backupCoordSys = mapj.getNumericCoordSys();
	            try {
    	            // Distance units are switched to meters for the computations below; the
    	            // finally block puts back the caller's units even when the fetch fails.
    	            mapj.setDistanceUnits(LinearUnit.meter);

    	            // width and height are the drawing size; swidth and sheight are the requested
    	            // image size and start equal to them.
    	            int width = (int)mapj.getDeviceBounds().width();
    	            int height = (int)mapj.getDeviceBounds().height();
    	            int swidth = (int)mapj.getDeviceBounds().width();
                    int sheight = (int)mapj.getDeviceBounds().height();
    	            double zoom = mapj.getZoom();
    	            double correctedZoom = GoogleUtils.getClosestZoom(zoom, mapj.getDeviceBounds().width());

    	            DoublePoint point = new DoublePoint();
    	            // The center goes through the same helper's transform that the zoom functions
    	            // use; point.y is sent first in the center parameter.
    	            GoogleUtils.getCoordTransform().forward(mapj.getCenter(), point);

    	            if (needZoomCorrection) {
    	                mapj.setZoom(correctedZoom);
    	            }

                    // Computed from the corrected zoom after the optional setZoom, so both
                    // branches request the same level.
                    int zoomlevel = GoogleUtils.getZoomLevel(correctedZoom, mapj.getDeviceBounds().width());

                    if (!needZoomCorrection) {
                        // Requests an image covering the same ground at the service's zoom and
                        // stretches it to the view: with zoom 1000, correctedZoom 1200 and width
                        // 800, ratio is 1.2 and swidth is round(800 / 1.2) = 667, which is drawn
                        // back at 800 pixels. The bilinear and quality hints soften that stretch.
                        double ratio = correctedZoom / zoom;
                        swidth = (int)Math.round(width / ratio);
                        sheight = (int)Math.round(height / ratio);

                        graphics.setComposite(AlphaComposite.Src);
                        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                        graphics.setRenderingHint(RenderingHints.KEY_RENDERING,
                                RenderingHints.VALUE_RENDER_QUALITY);
                        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);
                    }

                    String baseURL = "http://staticmap.openstreetmap.de/staticmap.php?";
                    String paramSizeSeparator = "x";
                    // Only the TYPE_MAPQUEST map type changes the endpoint and puts a comma
                    // instead of "x" between width and height; every other type goes to the
                    // default service.
                    if(sMapType.equals(OSMLayer.TYPE_MAPQUEST)) {
                    	baseURL = "http://open.mapquestapi.com/staticmap/v4/getmap?scalebar=false&";
                    	paramSizeSeparator = ",";
                    }
                    
    	            String url = baseURL;
    	            url += "center=" + point.y + "," + point.x;
    	            url += "&zoom=" + zoomlevel;
    	            url += "&size=" + swidth + paramSizeSeparator + sheight;
    	            url += "&maptype=" + sMapType;

    	            log.debug("Calling OSM static maps api with url: " + url);
    	            // ImageIO.read blocks on the network; any failure here ends in the outer catch
    	            // and leaves the graphics without a background.
    	            BufferedImage image = ImageIO.read(new URL(url));

    	            // The image is always drawn at the full view size, which stretches it whenever
    	            // swidth or sheight differ from width and height.
    	            graphics.drawImage(image, 0, 0, width, height, null);

    	            DoubleRect bounds = mapj.getBounds();
    	            DoubleRect deviceBounds = mapj.getDeviceBounds();

    	            // Each margin is how far the view extends past the limit on that side, in map
    	            // units, or 0 when it does not; bottom and left come out negative, hence
    	            // Math.abs below.
    	            Double marginTop = bounds.ymax - EARTH_LIMIT > 0 ? bounds.ymax - EARTH_LIMIT : 0;
    	            Double marginBottom = bounds.ymin - -1 * EARTH_LIMIT < 0 ? bounds.ymin - -1 * EARTH_LIMIT : 0;
    	            Double marginLeft = bounds.xmin - -1 * EARTH_LIMIT < 0 ? bounds.xmin - -1 * EARTH_LIMIT : 0;
    	            Double marginRight = bounds.xmax - EARTH_LIMIT > 0 ? bounds.xmax - EARTH_LIMIT : 0;
    	            Double devicewidth = deviceBounds.xmax - deviceBounds.xmin + 1;
    	            Double deviceheight = deviceBounds.ymax - deviceBounds.ymin + 1;
    	            // Map units become pixels through the view's pixels per unit: with ymax 1000
    	            // past the limit, a view 10000 units tall and deviceheight 500, pixelTop is
    	            // round(1000 * 500 / 10000) = 50.
    	            Long pixelTop = Math.round(Math.abs(marginTop * deviceheight / (bounds.ymax - bounds.ymin)));
    	            Long pixelBottom = Math.round(Math.abs(marginBottom * deviceheight / (bounds.ymax - bounds.ymin)));
    	            Long pixelLeft = Math.round(Math.abs(marginLeft * devicewidth / (bounds.xmax - bounds.xmin)));
    	            Long pixelRight = Math.round(Math.abs(marginRight * devicewidth / (bounds.xmax - bounds.xmin)));

    	            // paint the areas beyond the earth limits white
    	            paintWhiteRectangle(graphics, 0D, 0D, devicewidth, pixelTop.doubleValue());
    	            paintWhiteRectangle(graphics, 0D, 0D, pixelLeft.doubleValue(), deviceheight);
    	            // The right and bottom bands are placed one pixel in from the device size,
    	            // which was computed with +1 above.
    	            paintWhiteRectangle(graphics, devicewidth-pixelRight-1, 0D, pixelRight.doubleValue(), deviceheight);
    	            paintWhiteRectangle(graphics, 0D, deviceheight-pixelBottom-1, devicewidth, pixelBottom.doubleValue());
    	            } finally {
    	                mapj.setDistanceUnits(backupUnit);
    	                mapj.setNumericCoordSys(backupCoordSys);
    	            }

	        } catch (Throwable e) {
	            // Any Throwable, including errors, is logged and swallowed so the map still
	            // renders, only without its background.
	            log.error("Unable to render google background", e);
	        }
	    }

	    /**
	     * Leaves the graphics color set to white for later drawing; a zero-width or zero-height
	     * rectangle, the case when the view stays inside the limit, fills nothing.
	     */
	    public static void paintWhiteRectangle(Graphics2D g, Double x, Double y, Double w, Double h) {

	        Rectangle2D rectangle2D = new java.awt.geom.Rectangle2D.Double(x, y, w, h);

	        g.setColor(Color.WHITE);
	        g.fill(rectangle2D);

	    }

	  
}
