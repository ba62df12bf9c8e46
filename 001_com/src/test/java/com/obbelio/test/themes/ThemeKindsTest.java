package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;

import org.junit.Test;

/** The theme kinds of the thematic wizard beside ranges and individual values, on the regions. */
public class ThemeKindsTest {
  private static final String WIZARD = "servlet/tools.themes.server./";

  private static WebApp.Answer ok(String path) throws Exception {
    WebApp.Answer a = WebApp.get(path);
    assertEquals(a.toString(), 200, a.status);
    return a;
  }

  static String regions(String key) throws Exception {
    return layer(key, "REGIONS");
  }

  private static String layer(String key, String name) throws Exception {
    return MapStore.getMapWrapper(key).getWorkspace().getGeoset().findLayerByName(name).getLayerID() + "";
  }

  static LayerInterface find(String key, Class<?> kind) throws Exception {
    Geoset geoset = MapStore.getMapWrapper(key).getWorkspace().getGeoset();
    for (int i = 0; i < geoset.size(); i++) {
      if (kind.isInstance(geoset.layerAt(i))) {
        return geoset.layerAt(i);
      }
    }
    return null;
  }

  /** A chart of the layer's population and other column through the wizard's action, inserted and drawn. */
  private static LayerInterface chart(String layer, String column, String action, Class<?> kind, String atValue) throws Exception {
    String key = Project.map();
    Project.wizard();
    ok(WIZARD + "FieldsTableList?layerID=" + layer(key, layer));
    ok(WIZARD + "ThemeChooser?fieldNames=POP&fieldNames=" + column);
    String page = ok("map.tools.themes." + action + ".do").body;
    assertTrue(page, page.contains("<td>POP</td><td>" + column + "</td>\n<td>" + atValue + "</td>"));
    String style = ok(WIZARD + "SetStyle").body;
    assertTrue(style, style.contains("<td>POP</td>") && style.contains("<td>" + column + "</td>"));
    ok(WIZARD + "InsertNewTheme");
    LayerInterface theme = find(key, kind);
    assertEquals(layer, ((com.obbelio.map.om.ThemeLayer) theme).getParent().getName());
    // the charts' second column in its default green brush, over the red regions (their koremlocal: images), where the data lies
    assertTrue("green pixels of the charts", green(key) > 20);
    // printed with the legends, the charts' among them
    assertTrue(ok("map.tools.print.server.GeneratePdf.do?mapInstanceKey=" + key + "&width=600&height=400&orientation=portrait&dimension=a4").body.startsWith("%PDF"));
    Project.wizard();
    ok(WIZARD + "RemoveThematic?mapInstanceKey=" + key + "&layerID=" + theme.getLayerID());
    assertEquals(0, green(key));
    return theme;
  }

  /** The green pixels of the map within 40 pixels of (-90, 40), the west region's centre and the city Alpha, at (143, 279). */
  private static int green(String key) throws Exception {
    java.awt.image.BufferedImage map = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(
        ok("servlet/tools.nav.server./Map?mapInstanceKey=" + key + "&format=image/png").bytes));
    int green = 0;
    for (int x = 143 - 40; x <= 143 + 40; x++) {
      for (int y = 279 - 40; y <= 279 + 40; y++) {
        green += (map.getRGB(x, y) & 0xFFFFFF) == 0x00FF00 ? 1 : 0;
      }
    }
    return green;
  }

  @Test
  public void pieChartsOfTwoColumns() throws Exception {
    // the largest pie stands for the sum of the columns' maxima, 400 + 30
    chart("REGIONS", "AREA", "CreatePieChart", com.obbelio.map.om.PieChartTheme.class, "430.0");
  }

  @Test
  public void pieChartsOfPointsOfALayerNamedByItsTable() throws Exception {
    // the cities' layer names its table and no query
    chart("CITIES", "Y", "CreatePieChart", com.obbelio.map.om.PieChartTheme.class, "350.0");
  }

  @Test
  public void barChartsOfTwoColumns() throws Exception {
    // the tallest bar stands for the largest of the columns' maxima, not the last column's
    chart("REGIONS", "AREA", "CreateBarChart", com.obbelio.map.om.BarChartTheme.class, "400.0");
  }

  @Test
  public void cartographicLegendFrameOfTheWorkspace() throws Exception {
    String key = Project.map();
    WebApp.Answer frame = ok("servlet/tools.legend.server./GetCartographicLegendFrame?mapInstanceKey=" + key + "&frame=0");
    java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(frame.bytes));
    boolean green = false;
    boolean blue = false;
    for (int x = 0; x < image.getWidth(); x++) {
      for (int y = 0; y < image.getHeight(); y++) {
        green |= (image.getRGB(x, y) & 0xFFFFFF) == 0x00FF00;
        blue |= (image.getRGB(x, y) & 0xFFFFFF) == 0x0000FF;
      }
    }
    assertTrue("the swatches of the frame's two elements", green && blue);
  }

  @Test
  public void graduatedSymbolsSizedByPopulation() throws Exception {
    String key = Project.map();
    Project.wizard();
    ok(WIZARD + "FieldsTableList?layerID=" + regions(key));
    ok(WIZARD + "ThemeChooser?fieldNames=POP");
    String page = ok(WIZARD + "CreateGradSymbol").body;
    assertTrue(page, page.contains("<td>POP</td><td>400.0</td>"));
    ok(WIZARD + "InsertNewTheme");
    GradSymbol grad = (GradSymbol) find(key, GradSymbol.class);
    assertEquals("REGIONS", grad.getParent().getName());
    assertTrue(ok("servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&layerID=" + grad.getLayerID()).bytes.length > 0);
  }
}
