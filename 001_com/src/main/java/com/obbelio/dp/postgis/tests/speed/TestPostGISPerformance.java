/*
 * Times repeated renders of a PostGIS table into an off-screen image, following the same flow as
 * the Oracle timing class but with a PostGIS table description and data provider. main calls test
 * once. test builds a new map with one layer, runs evaluate count times, and logs the per-render,
 * total and average times.
 */
package com.obbelio.dp.postgis.tests.speed;

import com.obbelio.dp.postgis.PostGISDataProviderHelper;
import com.obbelio.dp.postgis.PostGISTableDescHelper;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.LinearUnit;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestPostGISPerformance {
	private static Log log = LogFactory.getLog(TestPostGISPerformance.class);

	static String driver = "org.postgresql.Driver";

	static String url = "jdbc:postgresql://db-three.example:5432/test_mxj";

	static String user = "postgres";

	static String pwd = "<password>";

	/**
	 * The static block copies user and pwd into these properties, while test passes url, user and
	 * pwd directly to the helper.
	 */
	static Properties properties = new Properties();
	
	static {
		properties.setProperty("user",user);
		properties.setProperty("password",pwd);
	}
	
	public static void evaluate(MapJ mapJ) throws Exception {
		DoubleRect rect = mapJ.getDeviceBounds();
		// Each call makes a new ARGB image sized to the device bounds, so every timed render
		// includes allocating that image.
		BufferedImage image = new BufferedImage((int) rect.width(), (int) rect
				.height(), BufferedImage.TYPE_INT_ARGB);
		ImageRequestComposer irc = ImageRequestComposer.create(mapJ,
				16777216, Color.white, "image/gif");
		LocalRenderer localRenderer = new LocalRenderer((Graphics2D) image.getGraphics());
		localRenderer.render(irc);

	}

	public static long test(int count, String tablename, CoordSys coordsys, DoublePoint center, double zoom)
			throws Exception {
		MapJ mapJ = new MapJ();
		mapJ.setNumericCoordSys(CoordSys.longLatNAD83);
		// The table name is placed inside double quotes in the select, so PostgreSQL matches it
		// case-sensitively; rows are keyed on an id column and geometry is read from geom.
		TableDescHelper tdh = new PostGISTableDescHelper("select * from \""
				+ tablename + "\"", new String[] { "id" }, "geom", "",
					RenditionType.none, "",
					RenditionType.none, coordsys);
		
		DataProviderHelper dph = new PostGISDataProviderHelper(url,user,pwd,driver);
		DataProviderRef dpr = new LocalDataProviderRef(dph);
		FeatureLayer layer = (FeatureLayer) mapJ.getLayers().insertLayer(
				dpr, tdh, 0, "GIS_Layer");
		
		// Kilometre distance units are set before the zoom, and the center from main is applied
		// last.
		mapJ.setDistanceUnits(LinearUnit.kilometer);
		 
		mapJ.setZoom(zoom);

		mapJ.setCenter(center);

		long time = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			long localtime = System.currentTimeMillis();
			evaluate(mapJ);
			log.info("render#" + i + ":" + (System.currentTimeMillis() - localtime)
					+ "ms");
		}
		long totaltime = (System.currentTimeMillis() - time);
		log.info("total time:" + totaltime + "ms");
		// A count of zero throws ArithmeticException here; otherwise the average is truncated, so
		// 1000 ms over 3 renders logs 333.
		log.info("average time per render:" + Math.round(
				totaltime / count) + "ms");
		return totaltime;
	}

	public static void main(String[] args) throws Exception {
		CoordSys coordsys1 = CoordSys
				.createFromMapBasic("CoordSys Earth Projection 3, 1002, \"m\", 0, 49.5, 48.598522847174, 50.395911631678, 600000, 1200000");
		CoordSys.createFromMapBasic("CoordSys Earth Projection 12, 62, \"m\", 0");
		int count = 1;
		
		log.info("-------------starting to evaluate cadastre_region_time");
		// Center (1.71, 46.71) and zoom 2500 go to test, together with the projected coordinate
		// system built above.
		long cadastre_region_time = test(count, "cadastre_region",coordsys1,new DoublePoint(1.71,46.71),2500);
		log.info("cadastre_region_time--average time per render:" + Math.round(
				cadastre_region_time / count) + "ms");
	}

}
