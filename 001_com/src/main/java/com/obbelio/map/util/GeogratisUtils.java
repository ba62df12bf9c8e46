/*
 * Draws a topographic WMS map as the background of a map render, and reads whether that background
 * is switched on. The switch is read either from application settings or from a workspace
 * property, and defaults to true. renderBackground builds a GetMap request from the map's bounds
 * and size and draws the returned image at the origin. It switches the map's numeric coordinate
 * system for the request and restores it afterwards.
 */
package com.obbelio.map.util;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GeogratisUtils {
	private static final Log log = LogFactory.getLog(GeogratisUtils.class);

	/**
	 * Projection codes accepted as the request SRS; renderBackground checks a code against whole
	 * entries, and any other code is replaced by the 900913 entry.
	 */
	public static String PROJECTIONS_EPSG = "2294,2295,3395,3400,3401,4269,4326,26707,26708,26709,"
			+ "26710,26711,26712,26713,26714,26715,26716,26717,26718,26719,"
			+ "26720,26721,26722,26907,26908,26909,26910,26911,26912,26913,"
			+ "26914,26915,26916,26917,26918,26919,26920,26921,26922,32181,"
			+ "32182,32183,32184,32185,32186,32187,32188,32189,32190,32191,"
			+ "32192,32193,32194,32195,32196,32197,32198,41001,42101,42304,"
			+ "53016,54003,54004,54008,54009,54016,54030,102008,102009,102016,"
			+ "102017,102018,102184,102185,900913";

	public static String PROPERTY_BASEMAP_GEOGRATIS_ACTIVE = "basemap.geogratis.active";
	public static String PROPERTY_BASEMAP_GEOGRATIS_ACTIVE_DEFAULT = "true";


	/**
	 * Boolean.valueOf yields true only for "true" in any letter case, so any other setting
	 * disables the background.
	 */
	public static boolean isActiveInConfig() {
		return Boolean.valueOf(Tools.getString(PROPERTY_BASEMAP_GEOGRATIS_ACTIVE, PROPERTY_BASEMAP_GEOGRATIS_ACTIVE_DEFAULT));
	}

	public static boolean isActiveInProject(Workspace workspace) {
		return Boolean.valueOf(workspace.getProperty(PROPERTY_BASEMAP_GEOGRATIS_ACTIVE, PROPERTY_BASEMAP_GEOGRATIS_ACTIVE_DEFAULT));
	}

	/**
	 * Any error, including a missing preferred locale, is logged and swallowed, so the map still
	 * renders without its background.
	 */
	public static void renderBackground(MapWrapper mapWrapper, Graphics2D graphics, String sMapType) {
		try {
			Locale locale = (Locale) mapWrapper.getAttribute("preferredLocale");
			log.debug("Adding Geogratis background, type: " + sMapType);
			MapJ mapj = mapWrapper.getMapJ();
			log.debug("Adding Geogratis background, display mapj projection: " + mapj.getDisplayCoordSys().toMapBasicString());
			log.debug("Adding Geogratis background, numeric mapj projection: " + mapj.getNumericCoordSys().toMapBasicString());
			// the distance units and numeric coordinate system are restored afterwards
			LinearUnit backupUnit = mapj.getDistanceUnits();
			CoordSys backupCoordSys = mapj.getNumericCoordSys();
			try {
				String baseURL = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_en?";
				// French locales get the French service and layer names; every other language gets
				// the English ones.
				if (locale.getLanguage().equals("fr")) {
					baseURL = "http://wms.ess-ws.nrcan.gc.ca/wms/toporama_fr?";
				}
				String url = baseURL;
				url += "REQUEST=GetMap";
				url += "&SERVICE=WMS";
				url += "&VERSION=1.1.1";
				// The workspace geoset's MapBasic coordinate system is turned into an SRS name,
				// then rebuilt from that name to obtain its code.
				CoordSys coordSys = CoordSys.createFromMapBasic(mapWrapper.getWorkspace().getGeoset().getCoordSys());
				String sCoordSys = CoordSysXMLCreator.getSrsName(coordSys);
				CoordSys newCoordSys = com.zalberio.coordsys.CoordSysFactory.createCoordSys(sCoordSys);
				String coordSysCode = newCoordSys.getCode();
				// Commas are added around both strings so only a whole entry matches; for example
				// code 2671 does not match inside 26710.
				if (!("," + PROJECTIONS_EPSG + ",").contains("," + coordSysCode + ",")) {
					url += "&SRS=epsg:900913";
					// The numeric coordinate system follows the requested SRS so that the bounds
					// written to BBOX below are in the same system.
					mapj.setNumericCoordSys(com.zalberio.coordsys.CoordSysFactory.createCoordSys("epsg:900913"));
				} else {
					url += "&SRS=" + sCoordSys;
					mapj.setNumericCoordSys(newCoordSys);
				}
				// The width and height are the device size cast to int, so fractional pixels are
				// truncated.
				url += "&WIDTH=" + (int)mapj.getDeviceBounds().width();
				url += "&HEIGHT=" + (int)mapj.getDeviceBounds().height();
				url += "&FORMAT=image/png";
				if (locale.getLanguage().equals("fr")) {
					url += "&LAYERS=vegetation,agglomeration,aires_designees,hydrographie,hypsographie,sols_satures_eau,relief_formes,constructions,elements_hydro,reseau_routier,reseau_ferroviaire,regions_peuplees,structures,reseau_energetique,toponymie";
				} else {
					url += "&LAYERS=vegetation,builtup_areas,designated_areas,hydrography,hypsography,water_saturated_soils,landforms,constructions,water_features,road_network,railway,populated_places,structures,power_network,feature_names";
				}
				url += "&BBOX=" + mapj.getBounds().xmin + "," + mapj.getBounds().ymin + "," + mapj.getBounds().xmax + "," + mapj.getBounds().ymax;
				log.debug("Calling Geogratis static maps api with url: " + url);
				BufferedImage image = ImageIO.read(new URL(url));
				boolean success = graphics.drawImage(image, 0, 0, null);
				log.debug("Drawing geogratis successfull: " + success);
			} finally {
				// Runs even when the request or drawing fails, so the map keeps its own units and
				// coordinate system for the rest of the render.
				mapj.setDistanceUnits(backupUnit);
				mapj.setNumericCoordSys(backupCoordSys);
			}
		} catch (Throwable e) {
			log.error("Unable to render geogratis background", e);
		}
	}

}
