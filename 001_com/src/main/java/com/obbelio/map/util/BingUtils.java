/*
 * Draws a Bing static map image as the background of a map and resolves the settings that control
 * it. renderBackground gets the API key from getBingKey, switches the MapJ to meters, and snaps
 * the zoom to a tile level through GoogleUtils. It then requests an image centred on the
 * transformed map centre and paints it over the whole device area. The previous distance units and
 * numeric coordinate system are restored in a finally block, and any failure is logged rather than
 * thrown.
 */
package com.obbelio.map.util;

import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BingUtils {
	private static final Log log = LogFactory.getLog(BingUtils.class);

	public static String IMAGERY_SET_AERIAL = "Aerial";
	public static String IMAGERY_SET_AERIAL_WITH_LABELS = "AerialWithLabels";
	public static String IMAGERY_SET_ROAD = "Road";
	
	public static String KEY_TYPE_LOCAL = "local";
	public static String KEY_TYPE_GLOBAL = "global";
	
	public static String PROPERTY_BASEMAP_BING_ACTIVE = "basemap.bing.active";
	public static String PROPERTY_BASEMAP_BING_ACTIVE_DEFAULT = "true";
	public static String PROPERTY_BASEMAP_BING_GLOBALKEY = "bing.globalkey";

	/**
	 * A missing setting counts as active because the default string is "true"; any value other
	 * than a case-insensitive "true" yields false.
	 */
	public static boolean isActiveInConfig() {
		return Boolean.valueOf(Tools.getString(PROPERTY_BASEMAP_BING_ACTIVE, PROPERTY_BASEMAP_BING_ACTIVE_DEFAULT));
	}

	public static boolean isActiveInProject(Workspace workspace) {
		return Boolean.valueOf(workspace.getProperty(PROPERTY_BASEMAP_BING_ACTIVE, PROPERTY_BASEMAP_BING_ACTIVE_DEFAULT));
	}

	public static String getGlobalKey() {
		return Tools.getString(PROPERTY_BASEMAP_BING_GLOBALKEY);
	}

	/**
	 * Only checks for non-null, so an empty configured value still counts as active.
	 */
	public static boolean isGlobalKeyActive() {
		return getGlobalKey() != null;
	}
	
	/**
	 * The key type defaults to local when unset, so a workspace with a local value and no type
	 * uses its local key. A global type or a missing local value falls back to the global key,
	 * which may be null.
	 */
	public static String getBingKey(Workspace workspace) {
		if(workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_KEY_TYPE, KEY_TYPE_LOCAL).equals(KEY_TYPE_LOCAL) && workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_KEY_LOCAL_VALUE) != null){
			return workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_KEY_LOCAL_VALUE);
		}else{
			return getGlobalKey();
		}
	}

    /**
     * Scans levels 1 to 22, each halving the ground span of a 256-pixel tile, and returns the span
     * at the given pixel width for the nearest level. With width 512, level 1 gives 40075016 and
     * level 2 gives 20037508, so a zoom of 19000000 returns 20037508. Ties keep the lower level
     * because the test is strict.
     */
    public static double getClosestZoom(double zoom, double width) {
        // Compute the level
        double closestLevel = -1;
        double closestDifference = 1.1;
        double closestZoom = 1.1;

        for (int i = 1; i < 23; i++) {
            double fTiles = Math.pow(2.0, i);
            double zoomTile = 40075016 / fTiles;
            double relatedZoom = (width / 256) * zoomTile;
            double zoomDifference = Math.abs(zoom - relatedZoom);

            // The closestLevel == -1 check makes the first level win unconditionally, so the 1.1
            // starting values never decide the result.
            if(closestLevel == -1 || zoomDifference < closestDifference){
                closestLevel = i;
                closestDifference = zoomDifference;
                closestZoom = relatedZoom;
            }
        }

        return closestZoom;
    }
    
	public static void renderBackground(MapWrapper mapWrapper, Graphics2D graphics, String sMapType)
	{
		try {
			String key = getBingKey(mapWrapper.getWorkspace());
			log.debug("Adding Bing background, type: " + sMapType);
			log.debug("Adding Bing background, key set: " + (key != null));
			MapJ mapj = mapWrapper.getMapJ();
			log.debug("Adding Bing background, display mapj projection: " + mapj.getDisplayCoordSys().toMapBasicString());
			log.debug("Adding Bing background, numeric mapj projection: " + mapj.getNumericCoordSys().toMapBasicString());

			LinearUnit backupUnit = mapj.getDistanceUnits();
			CoordSys backupCoordSys = mapj.getNumericCoordSys();

			try {
				// A missing attribute means correction is wanted.
				boolean needZoomCorrection = mapWrapper.getAttribute("needZoomCorrection") == null ? true : (Boolean) mapWrapper.getAttribute("needZoomCorrection");
				String baseURL = "http://dev.virtualearth.net/REST/v1/Imagery/Map/";
				String url=baseURL;
				// Matching ignores case; a type matching none of the three leaves no imagery set
				// in the path.
				if(sMapType.equalsIgnoreCase(BingLayer.TYPE_SHADED)){url+=IMAGERY_SET_ROAD;}
				if(sMapType.equalsIgnoreCase(BingLayer.TYPE_HYBRID)){url+=IMAGERY_SET_AERIAL_WITH_LABELS;}
				if(sMapType.equalsIgnoreCase(BingLayer.TYPE_AERIAL)){url+=IMAGERY_SET_AERIAL;}
				

				// Meters make the zoom read below, and any zoom set back, a ground distance in
				// meters.
				mapj.setDistanceUnits(LinearUnit.meter);

				int width = (int) mapj.getDeviceBounds().width();;
				int height = (int) mapj.getDeviceBounds().height();

				int swidth = (int) mapj.getDeviceBounds().width();
				int sheight = (int) mapj.getDeviceBounds().height();

				double zoom = mapj.getZoom();
				double correctedZoom = GoogleUtils.getClosestZoom(zoom, mapj.getDeviceBounds().width());

				DoublePoint point = new DoublePoint();
				GoogleUtils.getCoordTransform().forward(mapj.getCenter(), point);

				// With correction the map itself moves to the tile zoom, so the image is requested
				// at device size and drawn one to one.
				if (needZoomCorrection) {
					mapj.setZoom(correctedZoom);
				}

				int zoomlevel = GoogleUtils.getZoomLevel(correctedZoom, mapj.getDeviceBounds().width());

				// Without correction the map keeps its zoom. The request is resized by
				// correctedZoom/zoom so that it covers the same ground, and later stretched back
				// to device size with bilinear smoothing. For zoom 1000, corrected 1250 and width
				// 800: ratio 1.25, swidth 640.
				if (!needZoomCorrection) {
					double ratio = correctedZoom / zoom;

					swidth = (int) Math.round(width / ratio);
					sheight = (int) Math.round(height / ratio);

					graphics.setComposite(AlphaComposite.Src);
					graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
					graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
					graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				}

				// Requests over 900 pixels in either direction are skipped, leaving no background;
				// the finally block still restores the MapJ.
				if ((swidth > 900 || sheight > 900)) {
					return;
				}
				// Center (latitude,longitude), zoom level and map size of the requested image
				url += "/" + (Math.round(point.y * 10000000000d) / 10000000000d) + "," + (Math.round(point.x * 10000000000d) / 10000000000d) + "/"
						+ zoomlevel + "?mapSize=" + swidth + "," + sheight;
						
				if (key != null && !"".equals(key)) {
					url += "&key="+key;
				}
				
				// The regex replaces everything from &key= to the end, keeping the key out of the
				// log.
				log.debug("Calling Bing static maps api with url: " + url.replaceAll("&key=.*$", "&key=***"));
				
				BufferedImage image = ImageIO.read(new URL(url));
				
				// The image is scaled to the full device size, whatever size was requested.
				graphics.drawImage(image, 0, 0, width, height, null);
				graphics.dispose();

			}
			finally{
				// Runs on the early return and on exceptions too, so callers always get their
				// units and coordinate system back.
				mapj.setDistanceUnits(backupUnit);
				mapj.setNumericCoordSys(backupCoordSys);
			}
		} catch (Throwable e) {
			log.error("Unable to render bing background", e);
		}
	}
}
