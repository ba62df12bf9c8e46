package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.tools.drilldown.DrilldownToolBean;
import com.obbelio.map.tools.drilldown.server.DrilldownManager;
import com.obbelio.map.tools.drilldown.server.LocationBaseDrilldownManager;
import com.obbelio.test.WebApp;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    String key = Project.map();
    WebApp.Answer map = WebApp.get("servlet/tools.nav.server./Map?mapInstanceKey=" + key + "&format=image/png");
    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(map.bytes));
    // inside West, away from its city, from the red "ERROR" at the centre and the "Evaluation" along the bottom
    DoublePoint p = MapStore.getMapWrapper(key).getMapJ().transformNumericToScreen(new DoublePoint(-95.0, 47.0));
    int red = 0;
    for (int x = (int) p.x - 5; x <= p.x + 5; x++) {
      for (int y = (int) p.y - 5; y <= p.y + 5; y++) {
        red += image.getRGB(x, y) == 0xFFFF0000 ? 1 : 0;
      }
    }
    assertEquals("red pixels where West lies", 121, red);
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

  /** The name and value of each field named like name in the page, in the page's order. */
  private static List<String> fields(String page, String name) {
    List<String> found = new ArrayList<>();
    Matcher m = Pattern.compile("name=\"(" + name + ")\" value=\"([^\"]*)\"").matcher(page);
    while (m.find()) {
      found.add(m.group(1));
      found.add(m.group(2));
    }
    return found;
  }

  private static DoubleRect bounds(WebApp.Answer json) {
    assertEquals(json.toString(), 200, json.status);
    String[] v = json.body.replaceAll("[^-0-9.,]", "").split(",");
    return new DoubleRect(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]), Double.parseDouble(v[3]));
  }

  /** The drilldown set up by the author on the tool's page: the regions, then the cities, with the drill and roll up tools. */
  private static void setUp() throws Exception {
    Project.map();
    String settings = WebApp.get("ui/base/edit/design/tools/drilldown/DrilldownEditorService.jsp?workspaceKey=" + Project.key()).body;
    // the author keeps the tables checked (the regions, then the cities), their label columns and the manager, and uses both tools
    List<String> form = fields(settings, "customizer|tableCheck|layerLabelColumn\\d+|hierarchyManager");
    // the roads are in no level: left unchecked
    String roads = settings.replaceAll("(?s).*name=\"tableCheck\" value=\"(\\d+)\"> ROADS<.*", "$1");
    for (int i = 0; i < form.size(); i += 2) {
      if (form.get(i).equals("tableCheck") && form.get(i + 1).equals(roads)) {
        form.subList(i, i + 2).clear();
      }
    }
    form.addAll(Arrays.asList("usecom.obbelio.map.tools.drilldown.client.DrilldownExpandMapToolInfo", "true",
        "usecom.obbelio.map.tools.drilldown.client.DrilldownContractMapToolInfo", "true"));
    WebApp.Answer saved = WebApp.post("servlet/Edit/MapTool/" + Project.key(), form.toArray(new String[0]));
    assertTrue(saved.toString(), saved.location.endsWith("error=ok"));
  }

  /** The view that the navigator's drill form answers for the point of lon, lat clicked on its map (its image input's x, y). */
  private static DoubleRect drill(WebApp.Answer nav, MapJ mapJ, double lon, double lat) throws Exception {
    DoublePoint p = mapJ.transformNumericToScreen(new DoublePoint(lon, lat));
    return bounds(WebApp.submit(nav, "map.tools.drilldown.DrilldownToolBean.do", "x", "" + Math.round(p.x), "y", "" + Math.round(p.y)));
  }

  @Test
  public void drilldownSetUpByTheAuthorDrillsAndRollsUpFromTheNavigator() throws Exception {
    setUp();
    // a navigator of its own, from the menu of the owner whom Project.map logged in
    WebApp.Answer nav = WebApp.navigator(Project.TITLE);
    String key = nav.body.replaceAll("(?s).*<img id=\"map\"[^>]*mapInstanceKey=(\\d+).*", "$1");
    MapJ mapJ = MapStore.getMapWrapper(key).getMapJ();
    // West and East meet at -80: half a degree off West's top is in neither, half a degree either side of -80 in each
    assertEquals(-80.0, drill(nav, mapJ, -90.0, 50.5).center().x, 0.01);
    assertEquals(-90.0, drill(nav, mapJ, -80.5, 45.0).center().x, 0.01);
    WebApp.get(WebApp.link(nav, "Roll up"));
    DoubleRect east = drill(nav, mapJ, -79.5, 45.0);
    assertEquals(-70.0, east.center().x, 0.01);
    assertEquals(30.0, east.height(), 0.01);
    assertEquals(-70.0, mapJ.getBounds().center().x, 0.01);
    DrilldownManager manager = new DrilldownToolBean().getDrilldownManager(MapStore.getMapWrapper(key));
    assertEquals(2, ((LocationBaseDrilldownManager) manager).getCurrentLevel()); // the cities' level
    DoubleRect all = bounds(WebApp.get(WebApp.link(nav, "Roll up")));
    assertEquals(-80.0, all.center().x, 0.01);
    assertEquals(30.0, all.height(), 0.01);
    assertEquals(1, ((LocationBaseDrilldownManager) manager).getCurrentLevel());
  }
}
