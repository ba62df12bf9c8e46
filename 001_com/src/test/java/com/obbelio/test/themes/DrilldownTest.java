package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

/** The regions stored as GML (map.dp.dbgml): drawn, drilled into and rolled back up (map.tools.drilldown). */
public class DrilldownTest {
  private static final String DD = "servlet/tools.drilldown.server./";

  private static String at(String key, double lon, double lat) throws Exception {
    MapJ mapJ = MapStore.getMapWrapper(key).getMapJ();
    DoublePoint p = mapJ.transformNumericToScreen(new DoublePoint(lon, lat));
    WebApp.Answer a = WebApp.get(DD + "DrilldownAt?mapInstanceKey=" + key + "&x=" + Math.round(p.x) + "&y=" + Math.round(p.y));
    assertEquals(a.toString(), 200, a.status);
    return a.body.trim().split("\\s+")[0];
  }

  private static String rollup(String key) throws Exception {
    WebApp.Answer a = WebApp.get(DD + "Rollup?mapInstanceKey=" + key);
    assertEquals(a.toString(), 200, a.status);
    return a.body.trim().split("\\s+")[0];
  }

  @Test
  public void regionsAreDrawnInTheirBrushColour() throws Exception {
    WebApp.Answer map = WebApp.get("servlet/tools.nav.server./Map?mapInstanceKey=" + Project.map() + "&format=image/png");
    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(map.bytes));
    int red = 0;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        red += image.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
      }
    }
    assertTrue("red pixels: " + red, red > 100);
  }

  @Test
  public void drillsIntoTheRegionClickedAndRollsBackToTheWholeLevel() throws Exception {
    String key = Project.map();
    MapJ mapJ = MapStore.getMapWrapper(key).getMapJ();
    assertEquals("1", at(key, -50.0, 45.0)); // off the top level: FEATURE_NOT_FOUND
    assertEquals("1", at(key, -90.0, 57.0)); // in its box, in no region
    assertEquals("0", at(key, -62.0, 45.0));
    DoubleRect east = mapJ.getBounds();
    assertEquals(-70.0, east.center().x, 0.01); // the view is East's box
    assertEquals(45.0, east.center().y, 0.01);
    assertEquals(30.0, east.height(), 0.01);
    assertEquals("2", at(key, -62.0, 45.0)); // the cities are the deepest level
    assertEquals("0", rollup(key));
    DoubleRect all = mapJ.getBounds();
    assertEquals(-80.0, all.center().x, 0.01); // back to the box of all the regions
    assertEquals(30.0, all.height(), 0.01);
    assertEquals("3", rollup(key)); // already at the top
  }
}
