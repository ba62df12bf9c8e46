package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;

import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

/** Drilling down into a region of the top level and rolling back up (map.tools.drilldown). */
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
