/*
 * Times repeated renders of an Oracle spatial table into an off-screen image. main calls test once
 * with a table name, coordinate system, center and zoom. test builds a fresh map with one layer,
 * calls evaluate count times, and logs each render's time, the total and the average. evaluate
 * draws into a new image on each call and keeps nothing, so only the elapsed time is measured.
 */
package com.obbelio.dp.postgis.tests.speed;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper;
import com.zalberio.dp.jdbc.oraso.OraSoTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.graphics.LocalRenderer;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestOraclePerformance {
	private static Log log = LogFactory.getLog(TestOraclePerformance.class);

	static String driver = "oracle.jdbc.driver.OracleDriver";

	static String url = "jdbc:oracle:thin:@db-three.example:1521:orcl";

	static String user = "system";

	static String pwd = "<password>";

	/**
	 * Connection properties that the static block fills from user and pwd; it runs when the class
	 * is initialised, before test can hand them to the data provider helper.
	 */
	static Properties properties = new Properties();

	static {
		properties.setProperty("user", user);
		properties.setProperty("password", pwd);
	}

	public static void evaluate(MapJ mapJ) throws Exception {
		DoubleRect rect = mapJ.getDeviceBounds();
		// The image is sized from the map's device bounds, truncated to int; a new one is made on
		// every call, so each render starts on a fresh image.
		BufferedImage image = new BufferedImage((int) rect.width(),
				(int) rect.height(), BufferedImage.TYPE_INT_ARGB);
		// The composer captures the map state with a white background and a GIF mime type; the
		// local renderer then draws that request into the image's graphics.
		ImageRequestComposer irc = ImageRequestComposer.create(mapJ,
				16777216, Color.white, "image/gif");
		LocalRenderer localRenderer = new LocalRenderer(
				(Graphics2D) image.getGraphics());
		localRenderer.render(irc);

	}

	public static long test(int count, String tablename, CoordSys coordsys,
			DoublePoint center, double zoom) throws Exception {
		MapJ mapJ = new MapJ();
		// Long/lat NAD83 is set as the numeric coordinate system before the layer is added and
		// before the center from main is applied.
		mapJ.setNumericCoordSys(CoordSys.longLatNAD83);
		TableDescHelper tdHelper = new OraSoTableDescHelper(tablename, false,
				new String[] { "WE_DONT_CARE" }, "geoloc", null,
				RenditionType.none, null, RenditionType.none, coordsys,
				2, null);

		DataProviderHelper dph = new OraSoDataProviderHelper(url, properties,
				driver);
		DataProviderRef dpr = new LocalDataProviderRef(dph);
		FeatureLayer layer = (FeatureLayer) mapJ.getLayers().insertLayer(dpr,
				tdHelper, 0, "test");

		// Distance units are switched to kilometres before the zoom from main is applied, and the
		// center is set last.
		mapJ.setDistanceUnits(LinearUnit.kilometer);

		mapJ.setZoom(zoom);

		mapJ.setCenter(center);

		long time = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			long localtime = System.currentTimeMillis();
			evaluate(mapJ);
			log
					.info("render#" + i + ":"
							+ (System.currentTimeMillis() - localtime) + "ms");
		}
		long totaltime = (System.currentTimeMillis() - time);
		log.info("total time:" + totaltime + "ms");
		// count must be positive, because zero makes the long division throw ArithmeticException;
		// the division is integral, so 2500 ms over 3 renders logs 833.
		log.info("average time per render:" + Math.round(totaltime / count)
				+ "ms");
		return totaltime;
	}

	public static void main(String[] args) throws Exception {

		CoordSys
				.createFromMapBasic("CoordSys Earth Projection 1, 104");
		CoordSys coordys2 = CoordSys.longLatNAD83;
		CoordSys
				.createFromMapBasic("CoordSys Earth Projection 12, 62, \"m\", 0");
		// With count 1, the averages logged below equal the single render time.
		int count = 1;

		log.info("-------------starting to evaluate cadastre_region_time");
		long cadastre = test(
				count,
				"CADASTRE",
				CoordSys
						.createFromMapBasic("CoordSys Earth Projection 3, 1002, \"m\", 0, 46.8, 45.898918964419, 47.696014502038, 600000, 2200000 Bounds (-113967455.417, -106367759.649) (115167455.417, 122767151.185)"),
				new DoublePoint(1.71, 46.71), 2500);
		log.info("cadastre--average time per render:" + Math.round(cadastre
				/ count) + "ms");
	}
}
