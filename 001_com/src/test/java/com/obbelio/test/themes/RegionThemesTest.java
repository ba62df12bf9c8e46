package com.obbelio.test.themes;

import static com.obbelio.test.themes.WizardPagesTest.WIZARD;
import static com.obbelio.test.themes.WizardPagesTest.link;
import static com.obbelio.test.themes.WizardPagesTest.ok;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Themes on the regions drawn where their data lies: individual values restyled in the style selector (a colour, a pattern), pies on their regions. */
public class RegionThemesTest {

  /** The fields page of the regions, from the wizard's first page and the regions' new theme link. */
  private static WebApp.Answer fields(String key) throws Exception {
    String actions = ok(WIZARD + link(Project.wizard().body, "ThemeActionSelection?layerID=" + ThemeKindsTest.regions(key))).body;
    return ok(WIZARD + link(actions, "FieldsTableList"));
  }

  /**
   * The pixels of the colour given in the map's image, in a square of 2 half + 1 pixels about a point of each region: at
   * the given part of its height above its centre, off its city and the licence marks.
   */
  private static int[] inRegions(String key, int rgb, int half, double up) throws Exception {
    BufferedImage map = ImageIO.read(new ByteArrayInputStream(
        ok("servlet/tools.nav.server./Map?mapInstanceKey=" + key + "&format=image/png").bytes));
    MapJ mapJ = MapStore.getMapWrapper(key).getMapJ();
    int[] counts = new int[Project.REGIONS.length];
    for (int r = 0; r < counts.length; r++) {
      Object[] region = Project.REGIONS[r];
      double ymin = (Double) region[5], ymax = (Double) region[7];
      DoublePoint at = mapJ.transformNumericToScreen(new DoublePoint(((Double) region[4] + (Double) region[6]) / 2,
          (ymin + ymax) / 2 + up * (ymax - ymin)));
      for (int x = (int) at.x - half; x <= at.x + half; x++) {
        for (int y = (int) at.y - half; y <= at.y + half; y++) {
          counts[r] += (map.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
        }
      }
    }
    return counts;
  }

  /** Removes the theme from the layer's themes of the wizard. */
  private static void remove(String key, LayerInterface theme) throws Exception {
    String actions = ok(WIZARD + link(Project.wizard().body, "ThemeActionSelection?layerID=" + ThemeKindsTest.regions(key))).body;
    ok(WIZARD + link(actions, "RemoveThematic?mapInstanceKey=" + key + "&layerID=" + theme.getLayerID()));
  }

  @Test
  public void individualValueRestyledInTheSelectorIsDrawnInItsNewStyle() throws Exception {
    String key = Project.map();
    String classes = ok(WebApp.submit(fields(key), "servlet/tools.themes.server./ThemeChooser", "fieldNames", "NAME")).body;
    assertTrue(classes, classes.contains("<tr><td>East</td><td>1</td>"));
    // East, the first class, in magenta; the page as the selector's OK refreshes it
    String page = StyleSelectorTest.open(classes, 0);
    page = StyleSelectorTest.set(page, "SetForegroundColorRGB", "red", "255", "green", "0", "blue", "255");
    classes = StyleSelectorTest.okAndRefresh(page, classes);
    // West, the second class, in the pattern card's ninth pattern (12): its green on its white background
    page = StyleSelectorTest.set(StyleSelectorTest.open(classes, 1), "SetPattern", "patternImage.x", "132", "patternImage.y", "4");
    classes = StyleSelectorTest.okAndRefresh(page, classes);
    // the classes' samples in their new styles
    assertTrue(StyleSelectorTest.pixels(StyleSelectorTest.image(classes, "map.tools.themes.StyleOverview.do?style=0"), 0xFF00FF) > 20);
    BufferedImage west = StyleSelectorTest.image(classes, "map.tools.themes.StyleOverview.do?style=1");
    assertTrue(StyleSelectorTest.pixels(west, 0x00FF00) > 20 && StyleSelectorTest.pixels(west, 0xFFFFFF) > 20);
    // OK of the style page the selector came back to
    ok(WIZARD + link(classes, "InsertNewTheme"));
    int[] magenta = inRegions(key, 0xFF00FF, 5, 0.25);
    int[] green = inRegions(key, 0x00FF00, 5, 0.25);
    int[] white = inRegions(key, 0xFFFFFF, 5, 0.25);
    remove(key, ThemeKindsTest.find(key, IndividualValue.class));
    // Project.REGIONS: West, then East, whose 11 x 11 pixels are all magenta
    assertEquals(0, magenta[0]);
    assertEquals(121, magenta[1]);
    assertTrue(green[0] + " " + white[0], green[0] > 0 && white[0] > 0 && green[0] + white[0] == 121);
  }

  @Test
  public void piesOfTheRegionsEachOnItsRegion() throws Exception {
    String key = Project.map();
    String chooser = ok(WebApp.submit(fields(key), "servlet/tools.themes.server./ThemeChooser", "fieldNames", "POP", "fieldNames", "AREA")).body;
    String made = ok(link(chooser, "/kms/map.tools.themes.CreatePieChart.do").substring("/kms/".length())).body;
    String style = ok(link(made, "servlet/tools.themes.server./SetStyle")).body;
    // the first column (POP) in blue; the page as the selector's OK refreshes it, with POP's sample in blue
    String page = StyleSelectorTest.set(StyleSelectorTest.open(style, 0), "SetForegroundColorRGB", "red", "0", "green", "0", "blue", "255");
    style = StyleSelectorTest.okAndRefresh(page, style);
    assertTrue(StyleSelectorTest.pixels(StyleSelectorTest.image(style, "map.tools.themes.StyleOverview.do?style=0"), 0x0000FF) > 20);
    ok(WIZARD + link(style, "InsertNewTheme"));
    // the pies over the regions drawn red: the first column's blue, the second's green
    int[] blue = inRegions(key, 0x0000FF, 40, 0);
    int[] green = inRegions(key, 0x00FF00, 40, 0);
    remove(key, ThemeKindsTest.find(key, PieChartTheme.class));
    assertTrue(blue[0] + " " + blue[1] + " " + green[0] + " " + green[1], blue[0] > 0 && blue[1] > 0 && green[0] > 0 && green[1] > 0);
  }
}
