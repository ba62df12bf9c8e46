/*
 * Drives the thematic wizard over HTTP as a user would, each request relying on the choices made
 * by the ones before it, so the steps of a test must run in the order shown. regionsByPopulation
 * brings a map to the regions' population field, link pulls the next URL out of the HTML the last
 * page returned, and ok fails any answer whose status isn't 200. The themes made are then read
 * from the map's geoset through ThemeKindsTest.find.
 */
package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The thematic wizard's pages on the regions: their forms and links, as a user follows them. */
public class WizardPagesTest {
  /**
   * Prefix of the wizard servlet's commands; the links its pages hold are relative to it, so most
   * steps put this prefix back before requesting them.
   */
  static final String WIZARD = "servlet/tools.themes.server./";

  /**
   * Returns the same answer so a check can chain straight into .body or .bytes; on failure the
   * answer's own text is the message.
   */
  static WebApp.Answer ok(WebApp.Answer a) {
    assertEquals(a.toString(), 200, a.status);
    return a;
  }

  static WebApp.Answer ok(String path) throws Exception {
    return ok(WebApp.get(path));
  }

  /**
   * Finds the first href beginning with the given text: the start is escaped to &amp; as in HTML
   * and quoted so ? and . match literally, the group runs to the closing quote, and &amp; becomes
   * & again. For example "ColorCard?rangeID=1&card" matches
   * href="ColorCard?rangeID=1&amp;card=..." and yields the plain URL; a page without it fails the
   * test.
   */
  static String link(String page, String start) {
    Matcher m = Pattern.compile("href=\"(" + Pattern.quote(start.replace("&", "&amp;")) + "[^\"]*)\"").matcher(page);
    assertTrue(page, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  /** The wizard started on the map, the regions chosen from the first page and POP from their fields. */
  static String regionsByPopulation() throws Exception {
    String key = Project.map();
    String tables = Project.wizard().body;
    // The regions' action link is looked up by their layer ID in the first page, so a missing
    // entry fails here rather than later.
    String actions = ok(WIZARD + link(tables, "ThemeActionSelection?layerID=" + ThemeKindsTest.regions(key))).body;
    ok(WIZARD + link(actions, "FieldsTableList"));
    // The fields page's body isn't read; POP is chosen by requesting ThemeChooser directly with
    // it.
    ok(WIZARD + "ThemeChooser?fieldNames=POP");
    return key;
  }

  @Test
  public void rangesWithCustomBreaksStyledTitledInsertedAndRemoved() throws Exception {
    String key = regionsByPopulation();
    ok(WIZARD + "CreateRanged?rangesType=ranged");
    // overlapping breaks: the page tells
    String overlap = ok(WIZARD + "CreateRangedRecalc?distribution=100&nbrBreaks=2&minValue0=0&maxValue0=300&minValue1=200&maxValue1=500").body;
    assertTrue(overlap, overlap.contains("<p class=\"error\">The ranges overlap or a range ends below its start: each range starts where the one before it ends.</p>"));
    // Here the second range starts at 200, where the first ends, so the same request without the
    // overlap is accepted and the table lists both.
    String ranges = ok(WIZARD + "CreateRangedRecalc?distribution=100&nbrBreaks=2&minValue0=0&maxValue0=200&minValue1=200&maxValue1=500").body;
    assertTrue(ranges, ranges.contains("<tr><td>0.0</td><td>200.0</td><td>1</td></tr>"));
    assertTrue(ranges, ranges.contains("<tr><td>200.0</td><td>500.0</td><td>1</td></tr>"));
    String style = ok(WIZARD + link(ranges, "CreateRangedRecalc?goNext=yes")).body;
    // The limit of -1 keeps a trailing empty piece, so the count of pieces minus one is exactly
    // how many times the cell occurs, expected twice.
    assertEquals(style, 2, style.split("<td>1</td>", -1).length - 1);
    assertTrue(style, style.contains("<img src=\"/kms/map.tools.themes.StyleOverview.do?style=0\""));
    WebApp.Answer preview = StyleSelectorTest.follow(WebApp.get("map.tools.themes.StyleOverview.do?style=0"));
    assertTrue(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(preview.bytes)).getWidth() > 0);
    // the ramp from a colour family (dark to light blue), in a window over the style page, which the family's answer refreshes
    String families = ok(WIZARD + link(style, "FamillyColorCard?objectType=region")).body;
    style = StyleSelectorTest.refresh(WebApp.get(WIZARD + link(families, "SetClassColor?rangeID=0&card=FamillyColorCard&objectType=region&ColorCard.x=42")),
        StyleSelectorTest.opener(style, "FamillyColorCard"));
    // the last range's colour from the colour card (its first row's green, which the ramp doesn't give): the ramp ends at the colour
    // clicked; the style page refreshed, the range's sample in it
    String card = ok(WIZARD + link(style, "ColorCard?rangeID=1&card=ColorCard&objectType=region")).body;
    style = StyleSelectorTest.refresh(WebApp.get(WIZARD + link(card, "SetClassColor?rangeID=1&card=ColorCard&objectType=region&inflect=&ColorCard.x=71&ColorCard.y=5")),
        StyleSelectorTest.opener(style, "ColorCard?rangeID=1"));
    // More than 20 pure green pixels in the second range's overview show the colour took.
    assertTrue(StyleSelectorTest.pixels(StyleSelectorTest.image(style, "map.tools.themes.StyleOverview.do?style=1"), 0x00FF00) > 20);

    ok(WIZARD + link(style, "Legend"));
    String titled = ok(WebApp.post("map.tools.themes.UpdateLegendTitle.do", "legendTitle", "People")).body;
    assertTrue(titled, titled.contains("The legend's title is now People"));
    // This link carries the servlet path, which is cut off because WIZARD is added in front again.
    ok(WIZARD + link(titled, "servlet/tools.themes.server./Legend").substring(WIZARD.length()));
    ok(WebApp.post("map.tools.themes.UpdateLegendCount.do", "legendCount", "true"));
    ok(WIZARD + "SetLegend?action=finish");
    // find gives the first layer of that class in geoset order, or null when there is none, which
    // the final check relies on.
    RangedTheme theme = (RangedTheme) ThemeKindsTest.find(key, RangedTheme.class);
    assertEquals("People", theme.getLegend().getTitle());
    assertTrue(theme.getLegend().getCount());
    // The mask drops the alpha byte so only the RGB part of each range's colour is compared.
    assertEquals(14090239, theme.getRanges().getRangeElements()[0].getVisualDescription().getColor() & 0xFFFFFF);
    assertEquals(0x00FF00, theme.getRanges().getRangeElements()[1].getVisualDescription().getColor() & 0xFFFFFF);

    Project.wizard();
    String actions = ok(WIZARD + "ThemeActionSelection?layerID=" + ThemeKindsTest.regions(key)).body;
    // Removal goes through the link the action page offers for this theme's layer ID.
    ok(WIZARD + link(actions, "RemoveThematic?mapInstanceKey=" + key + "&layerID=" + theme.getLayerID()));
    assertNull(ThemeKindsTest.find(key, RangedTheme.class));
  }

  @Test
  public void individualValuesCountTheirFeatures() throws Exception {
    String key = Project.map();
    Project.wizard();
    ok(WIZARD + "FieldsTableList?layerID=" + ThemeKindsTest.regions(key));
    String classes = ok(WIZARD + "ThemeChooser?fieldNames=NAME").body;
    assertTrue(classes, classes.contains("<tr><td>East</td><td>1</td>"));
    assertTrue(classes, classes.contains("<tr><td>West</td><td>1</td>"));
    String scheme = ok(WebApp.post("map.tools.themes.UpdateIndividualValueColorScheme.do", "colorType", "DARK")).body;
    assertTrue(scheme, scheme.contains("of the scheme DARK"));
  }

  @Test
  public void barChartsSizedAndPlacedFromTheirStylePage() throws Exception {
    String key = regionsByPopulation();
    String chooser = ok(WIZARD + "ThemeChooser?fieldNames=POP&fieldNames=AREA").body;
    // The chooser links the chart action by its absolute path under /kms/, trimmed to the relative
    // form the other requests use; the made page's SetStyle link already holds the servlet path,
    // so it's requested as is.
    String made = ok(link(chooser, "/kms/map.tools.themes.CreateBarChart.do").substring("/kms/".length())).body;
    String style = ok(link(made, "servlet/tools.themes.server./SetStyle")).body;
    assertTrue(style, style.contains("<td>POP</td>") && style.contains("<td>AREA</td>"));
    assertTrue(ok(WebApp.post("map.tools.themes.UpdateBarChartHeight.do", "barchart.height", "40")).body.contains("height is now 40.0"));
    assertTrue(ok(WebApp.post("map.tools.themes.UpdateSymbolThemePosition.do", "symboltheme.position", "2")).body.contains("Center Above"));
    // a value that isn't a number leaves the position as it was
    assertTrue(ok(WebApp.post("map.tools.themes.UpdateSymbolThemePosition.do", "symboltheme.position", "up")).body.contains("Center Above"));
    ok(WIZARD + "InsertNewTheme");
    BarChartTheme bars = (BarChartTheme) ThemeKindsTest.find(key, BarChartTheme.class);
    assertEquals(40.0, bars.getMaxSize(), 0.0);
    assertEquals("Center Above", bars.getPosition());
    // opened again from the layer's themes: its fields
    Project.wizard();
    String actions = ok(WIZARD + "ThemeActionSelection?layerID=" + ThemeKindsTest.regions(key)).body;
    // The modification link for this theme is found by map key and layer ID on the regions' action
    // page.
    String fields = ok(WIZARD + link(actions, "LoadThemeForModification?mapInstanceKey=" + key + "&layerID=" + bars.getLayerID())).body;
    assertTrue(fields, fields.contains("<tr><td>POP</td><td>AREA</td></tr>"));
  }

  @Test
  public void graduatedSymbolsWithASymbolOfTheirOwnForNegativeValuesAndAShapeFromTheCard() throws Exception {
    String key = regionsByPopulation();
    ok(WIZARD + "CreateGradSymbol");
    // Each posted setting is echoed in the answer, checked before the style page is opened.
    assertTrue(ok(WebApp.post("map.tools.themes.UpdateSymbolThemeValue.do", "atValue", "800")).body.contains("stands for 800.0"));
    assertTrue(ok(WebApp.post("map.tools.themes.UpdateGradSymbolNegative.do", "inflect", "true")).body.contains("own symbol: true"));
    String page = ok(WIZARD + "SetStyle").body;
    assertTrue(page, page.contains("PrepareStyleSelection.do?style=2"));
    // the symbols' colour from the colour card (its first row's blue), their shape from the shape card (its first row's second)
    String colours = ok(WIZARD + link(page, "ColorCard?inflect=false")).body;
    page = StyleSelectorTest.refresh(WebApp.get(WIZARD + link(colours, "SetClassColor?card=ColorCard&objectType=&inflect=false&ColorCard.x=93&ColorCard.y=5")),
        StyleSelectorTest.opener(page, "ColorCard?inflect=false"));
    assertTrue(StyleSelectorTest.pixels(StyleSelectorTest.image(page, "map.tools.themes.StyleOverview.do?style=1"), 0x0000FF) > 20);
    String card = ok(WIZARD + link(page, "SymbolShapeCard?inflect=false")).body;
    ok(WIZARD + link(card, "SetSymbolShape?inflect=false&ShapeCard.x=34&ShapeCard.y=11"));
    ok(WIZARD + "InsertNewTheme");
    GradSymbol grad = (GradSymbol) ThemeKindsTest.find(key, GradSymbol.class);
    assertEquals(39, grad.getVisualDescription().getSymbol().getShape());
    assertEquals(0x0000FF, grad.getVisualDescription().getSymbol().getColor() & 0xFFFFFF);
  }
}
