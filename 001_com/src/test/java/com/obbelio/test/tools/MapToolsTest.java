/*
 * Exercises the map tools (info, browse, layer visibility, selectability and order, the ruler,
 * table search and selection, renaming, hotlinks) through HTTP on the one project that Project.map
 * builds per JVM. Every test shares that map instance, so a test that changes a layer or a
 * selection puts it back, or checks only layers it can tell apart. Expected pixels come from the
 * map's current bounds through pixel, on the 640 by 480 size that info also sends.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.test.WebApp;
import com.zalberio.util.DoubleRect;

import org.junit.Test;

/** The jobs of the map tools, each through HTTP on the test project. */
public class MapToolsTest {
  /**
   * Sends the map's current bounds with the click, so the page turns the pixel into map
   * coordinates over the same 640 by 480 extent that pixel uses.
   */
  private static String info(String key, int x, int y) throws Exception {
    DoubleRect b = MapStore.getMapWrapper(key).getMapJ().getBounds();
    WebApp.Answer a = WebApp.get("ui/base/info/Info.jsp?mapInstanceKey=" + key + "&mouseX=" + x + "&mouseY=" + y
        + "&xmin=" + b.xmin + "&ymin=" + b.ymin + "&xmax=" + b.xmax + "&ymax=" + b.ymax + "&width=640&height=480");
    assertEquals(a.toString(), 200, a.status);
    return a.body;
  }

  /** The pixel of a point on the 640x480 map. */
  private static int[] pixel(String key, double x, double y) {
    // x scales from the left bound and y from the top bound, because pixel rows grow downward. A
    // point at the bounds' centre gives {320, 240}, and one at (xmin, ymax) gives {0, 0}.
    DoubleRect b = MapStore.getMapWrapper(key).getMapJ().getBounds();
    return new int[] {(int) Math.round((x - b.xmin) / b.width() * 640), (int) Math.round((b.ymax - y) / b.height() * 480)};
  }

  @Test
  public void infoListsTheFeatureUnderTheClickOnly() throws Exception {
    String key = Project.map();
    // The servlet answers the info request with a redirect, not a page.
    WebApp.Answer redirect = WebApp.get("servlet/tools.info.server./SearchInfoAt?mapInstanceKey=" + key + "&x=10&y=10");
    assertEquals(redirect.toString(), 302, redirect.status);
    int[] alpha = pixel(key, -73.5, 45.5);
    String hit = info(key, alpha[0], alpha[1]);
    assertTrue(hit, hit.contains("<td>Alpha</td>"));
    assertFalse(hit, hit.contains("<td>Beta</td>"));
    // far from every city: no table at all
    assertFalse(info(key, alpha[0] + 60, alpha[1]).contains("<table"));
  }

  @Test
  public void infoHitsOnlyWithinThePointsSymbol() throws Exception {
    String key = Project.map();
    int[] alpha = pixel(key, -73.5, 45.5);
    assertTrue(info(key, alpha[0] + 3, alpha[1] - 3).contains("<td>Alpha</td>"));
    // inside the searched buffer but off the symbol (at most 16 pixels wide)
    assertFalse(info(key, alpha[0] + 12, alpha[1]).contains("<td>Alpha</td>"));
  }

  @Test
  public void unselectableLayerIsLeftOutOfInfo() throws Exception {
    String key = Project.map();
    int[] alpha = pixel(key, -73.5, 45.5);
    // Layer 1 is CITIES. The finally block makes it selectable again even if the assertion fails,
    // so the later info tests on the shared map still hit Alpha.
    WebApp.Answer off = WebApp.get("map.tools.layers.SelectableUpdate.do?mapInstanceKey=" + key + "&layerID=1&selectable=false");
    assertEquals(off.toString(), 200, off.status);
    try {
      assertFalse(info(key, alpha[0], alpha[1]).contains("<td>Alpha</td>"));
    } finally {
      WebApp.get("map.tools.layers.SelectableUpdate.do?mapInstanceKey=" + key + "&layerID=1&selectable=true");
    }
    assertTrue(info(key, alpha[0], alpha[1]).contains("<td>Alpha</td>"));
  }

  @Test
  public void browseShowsTheLayersRowsSorted() throws Exception {
    String key = Project.map();
    WebApp.Answer a = WebApp.get("servlet/tools.browse.server./Browse?mapInstanceKey=" + key
        + "&layerID=1&sortColumn=POP&ascending=false");
    assertEquals(a.toString(), 200, a.status);
    // Sorted by POP descending, Epsilon (1000) must come before Alpha (100).
    int epsilon = a.body.indexOf("<td>Epsilon</td>");
    int alpha = a.body.indexOf("<td>Alpha</td>");
    assertTrue(a.body, epsilon > 0 && alpha > epsilon);
    // The page has one </tr> more than it has data rows. With 5 cities, six </tr> split into seven
    // pieces, and minus two leaves 5.
    assertEquals(Project.CITIES.length, a.body.split("</tr>").length - 2);
  }

  @Test
  public void visibleUpdateSwitchesTheLayerOffAndOn() throws Exception {
    String key = Project.map();
    MapWrapper map = MapStore.getMapWrapper(key);
    WebApp.Answer off = WebApp.get("map.tools.layers.VisibleUpdate.do?mapInstanceKey=" + key + "&layerID=1&visible=false");
    assertEquals(off.toString(), 200, off.status);
    assertFalse(map.getWorkspace().getGeoset().findLayerByID("1").isVisible());
    // Switches the layer back on for the tests that follow on the same map.
    WebApp.get("map.tools.layers.VisibleUpdate.do?mapInstanceKey=" + key + "&layerID=1&visible=true");
    assertTrue(map.getWorkspace().getGeoset().findLayerByID("1").isVisible());
  }

  @Test
  public void ruleMeasuresTheDistanceBetweenTwoPixels() throws Exception {
    String key = Project.map();
    DoubleRect b = MapStore.getMapWrapper(key).getMapJ().getBounds();
    WebApp.Answer a = WebApp.get("servlet/tools.rule.server./RuleCalculate?mapInstanceKey=" + key + "&x1=0&y1=0&x2=100&y2=0");
    assertEquals(a.toString(), 200, a.status);
    // Keeps only the number that follows distance= anywhere in the body, including an exponent.
    double km = Double.parseDouble(a.body.replaceAll("(?s).*distance=([-0-9.E]+).*", "$1"));
    // along the top edge: 100 pixels of longitude at the top latitude
    double expected = 100 * b.width() / 640 * 111.32 * Math.cos(Math.toRadians(b.ymax));
    assertEquals(expected, km, expected * 0.01);
  }

  /**
   * Lists only CITIES and TOWNS in geoset order, so themes or selection layers that other tests
   * leave on the shared map do not change the result.
   */
  private static String order(MapWrapper map) {
    Geoset geoset = map.getWorkspace().getGeoset();
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < geoset.size(); i++) {
      if (geoset.layerAt(i).getName().matches("CITIES|TOWNS")) names.append(geoset.layerAt(i).getName()).append(' ');
    }
    return names.toString().trim();
  }

  @Test
  public void moveLayerSwapsItWithItsNeighbour() throws Exception {
    String key = Project.map();
    MapWrapper map = MapStore.getMapWrapper(key);
    String before = order(map);
    // The order is read before the move. The expected order is checked after it, so a failure
    // shows both.
    WebApp.Answer a = WebApp.get("map.tools.layers.MoveLayer.do?mapInstanceKey=" + key + "&layerID=1&action=moveDown");
    assertEquals(a.toString(), 200, a.status);
    assertEquals("CITIES TOWNS", before);
    assertEquals("TOWNS CITIES", order(map));
    // Moves CITIES back up so later tests see the workspace's order again.
    WebApp.get("map.tools.layers.MoveLayer.do?mapInstanceKey=" + key + "&layerID=1&action=moveUp");
    assertEquals(before, order(map));
  }

  @Test
  public void searchTableSelectsTheMatchingFeatures() throws Exception {
    String key = Project.map();
    // %3E is '>', so the query is POP > 300, which matches only Delta (400) and Epsilon (1000).
    WebApp.Answer a = WebApp.get("servlet/tools.browse.server./SearchTable?mapInstanceKey=" + key
        + "&layerID=1&searchField=POP&searchOperator=%3E&searchValue=300&searchSelection=");
    assertEquals(a.toString(), 302, a.status);
    Geoset geoset = MapStore.getMapWrapper(key).getWorkspace().getGeoset();
    int selected = -1;
    for (int i = 0; i < geoset.size(); i++) {
      if (geoset.layerAt(i) instanceof SelectionTheme) {
        // Keeps the index of the last selection theme whose query holds the condition, or -1 when
        // there is none.
        selected = ((SelectionTheme) geoset.layerAt(i)).getQuery().contains("POP > 300") ? i : selected;
      }
    }
    assertTrue(selected >= 0);
    WebApp.Answer browse = WebApp.get("servlet/tools.browse.server./Browse?mapInstanceKey=" + key + "&layerID=1");
    assertEquals(browse.toString(), 200, browse.status);
    assertEquals(browse.body, 2, browse.body.split("class=\"selected\"").length - 1);
    assertTrue(browse.body, browse.body.contains("<tr class=\"selected\"><td>4</td><td>Delta</td>"));
    assertTrue(browse.body, browse.body.contains("<tr class=\"selected\"><td>5</td><td>Epsilon</td>"));
    // the sigma of the selection: the average population as a plain number
    String sigma = WebApp.get("ui/base/pub/sigma/update.jsp?mapInstanceKey=" + key).body;
    // For Delta and Epsilon, 400 + 1000 gives the 1400.0 shown, and 1400 / 2 gives 700.
    assertTrue(sigma, sigma.contains("<td>POP</td><td>1400.0</td><td>700</td>"));
  }

  @Test
  public void selectionIsSavedAsALayerOfItsOwnName() throws Exception {
    String key = Project.map();
    WebApp.get("servlet/tools.browse.server./SearchTable?mapInstanceKey=" + key
        + "&layerID=1&searchField=NAME&searchOperator=like&searchValue=ta&searchSelection=");
    // A name with a slash and the name of an existing layer are both refused. Only a new plain
    // name is accepted and added as a table layer.
    assertTrue(rename(key, "Big/cities").contains("class=\"error\""));
    assertTrue(rename(key, "CITIES").contains("class=\"error\""));
    assertTrue(rename(key, "Ta cities").contains("class=\"done\""));
    Geoset geoset = MapStore.getMapWrapper(key).getWorkspace().getGeoset();
    boolean found = false;
    for (int i = 0; i < geoset.size(); i++) {
      found |= geoset.layerAt(i) instanceof TableLayer && "Ta cities".equals(geoset.layerAt(i).getName());
    }
    assertTrue(found);
  }

  private static String rename(String key, String name) throws Exception {
    WebApp.Answer a = WebApp.post("map.tools.addlayer.RenameLayer.do", "mapInstanceKey", key, "newName", name);
    assertEquals(a.toString(), 200, a.status);
    return a.body;
  }

  @Test
  public void aHotlinkThatIsNoAddressIsNotFollowed() throws Exception {
    String key = Project.map();
    // Beta's pixel is clicked. Its hotlink is the NAME field, which Project sets in the project's
    // properties.
    int[] beta = pixel(key, -73.0, 45.0);
    WebApp.Answer a = WebApp.get("map.tools.hotlink.SearchFeatureHotlink.do?mapInstanceKey=" + key
        + "&cursorX=" + beta[0] + "&cursorY=" + beta[1]);
    // the city's one hotlink, its name, is no address
    assertEquals(a.toString(), 200, a.status);
    assertTrue(a.body, a.body.contains("No link here."));
  }
}
