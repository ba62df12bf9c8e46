/*
 * Walks the thematic wizard, a chain of servlet calls, to build a ranged theme on CITIES by POP.
 * It checks the wizard's ranges, the legend preview and the inserted theme's legend image, then
 * removes the theme again. Only InitWizard carries the map key. The later steps rely on state left
 * by the earlier ones, so the calls must keep this order.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The thematic wizard, its theme on the map and the theme's legend image. */
public class ThemesTest {
  /**
   * The common prefix of every wizard step.
   */
  private static final String WIZARD = "servlet/tools.themes.server./";

  private static WebApp.Answer ok(String path) throws Exception {
    WebApp.Answer a = WebApp.get(path);
    assertEquals(a.toString(), 200, a.status);
    return a;
  }

  @Test
  public void rangedThemeIsBuiltInsertedWithItsLegendAndRemoved() throws Exception {
    String key = Project.map();
    assertTrue(ok(WIZARD + "InitWizard?mapInstanceKey=" + key).body.contains(">CITIES<"));
    assertTrue(ok(WIZARD + "FieldsTableList?layerID=1").body.contains("value=\"POP\""));
    // Choosing POP is what makes the range steps that follow work on the population values.
    ok(WIZARD + "ThemeChooser?fieldNames=POP");
    // by default three ranges of about equal count over 100, 200, 300, 400, 1000
    String ranges = ok(WIZARD + "CreateRanged?rangesType=ranged").body;
    assertTrue(ranges, ranges.contains("<tr><td>100.0</td><td>300.0</td><td>2</td></tr>"));
    assertTrue(ranges, ranges.contains("<tr><td>300.0</td><td>1000.0</td><td>2</td></tr>"));
    // recalculated as equal ranges: 3 of 100 to 400, 1 of 400 to 700, 1 of 700 to 1000
    String equal = ok(WIZARD + "CreateRangedRecalc?distribution=0&action=DEFAULT").body;
    assertTrue(equal, equal.contains("<tr><td>100.0</td><td>400.0</td><td>3</td></tr>"));
    assertTrue(equal, equal.contains("<tr><td>400.0</td><td>700.0</td><td>1</td></tr>"));
    assertTrue(equal, equal.contains("<tr><td>700.0</td><td>1000.0</td><td>1</td></tr>"));
    // the legend of the theme being made, previewed
    WebApp.Answer preview = ok("map.tools.themes.LegendOverviewImage.do");
    // The preview is accepted when ImageIO can decode it into an image of some width.
    assertTrue(ImageIO.read(new ByteArrayInputStream(preview.bytes)).getWidth() > 0);
    ok(WIZARD + "InsertNewTheme");

    Geoset geoset = MapStore.getMapWrapper(key).getWorkspace().getGeoset();
    LayerInterface theme = ranged(geoset);
    assertEquals("CITIES", ((RangedTheme) theme).getParent().getName());

    WebApp.Answer legend = ok("servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&layerID=" + theme.getLayerID());
    assertTrue(ImageIO.read(new ByteArrayInputStream(legend.bytes)).getHeight() > 0);

    // The wizard is started again for the map before RemoveThematic is called.
    ok(WIZARD + "InitWizard?mapInstanceKey=" + key);
    ok(WIZARD + "RemoveThematic?mapInstanceKey=" + key + "&layerID=" + theme.getLayerID());
    // After removal, the geoset holds no RangedTheme at all, so the shared map is back to its
    // plain layers.
    assertEquals(null, ranged(geoset));
  }

  private static LayerInterface ranged(Geoset geoset) {
    return find(geoset, RangedTheme.class);
  }

  /**
   * Returns the first layer in geoset order that is an instance of kind, or null when none is.
   */
  private static LayerInterface find(Geoset geoset, Class<?> kind) {
    for (int i = 0; i < geoset.size(); i++) {
      if (kind.isInstance(geoset.layerAt(i))) {
        return geoset.layerAt(i);
      }
    }
    return null;
  }
}
