package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.test.themes.StyleSelectorTest;

/** The layers page that the navigator links: labels, move, remove and options of each layer, through its forms. */
public class LayersPageTest {
  private String layersPath;
  private String mapPath;
  private WebApp.Answer navigator;

  /** The layers page of a fresh map of a project with two layers over the same points, opened from the navigator's link. */
  private WebApp.Answer layersPage() throws Exception {
    Project.keyFor("navlayers", "viewer", "title", "navlayers", "tool.com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.use", "true");
    File dir = new File("target/kms-data/workspaces/navlayers");
    File wor = new File(dir, "navlayers.wor");
    String text = new String(Files.readAllBytes(wor.toPath()), StandardCharsets.ISO_8859_1);
    if (!text.contains("second")) {
      Files.copy(new File(dir, "points.TAB").toPath(), new File(dir, "second.TAB").toPath());
      Files.write(wor.toPath(), (text.replace("Map From points", "Open Table \"second.TAB\" As second Interactive\nMap From points, second")
          + "    Label Line None Position Center Font (\"Arial\",0,9,0) Pen (1,2,0)\n      With NAME\n"
          + "      Parallel On Auto Off Overlap Off Duplicates On Offset 2\n      Visibility On\n")
          .getBytes(StandardCharsets.ISO_8859_1));
    }
    navigator = Project.navigator("navlayers");
    layersPath = WebApp.link(navigator, "Layers");
    mapPath = navigator.body.replaceAll("(?s).*<img id=\"map\"[^>]*src=\"/kms/([^\"]+)\".*", "$1");
    return LayerOptionsTest.layers(navigator);
  }

  private String layers(WebApp.Answer page) throws Exception {
    return WebApp.get(layersPath).body;
  }

  /** The layers page from the first field of the layer whose ID is given on: that layer's forms after its first, then the others'. */
  private static WebApp.Answer layer(WebApp.Answer page, int id) {
    return WebApp.from(page, "name=\"layerID\" value=\"" + id + "\"");
  }

  @Test
  public void labelsMoveAndRemoveChangeTheLayersOfTheMap() throws Exception {
    WebApp.Answer page = layersPage();
    WebApp.submit(layer(page, 1), "map.tools.layers.LabelVisibleUpdate.do", "labelVisible", "true");
    assertTrue(layers(page).contains("<input type=\"checkbox\" name=\"labelVisible\" value=\"true\" checked>"));
    WebApp.submit(layer(page, 1), "map.tools.layers.MoveLayer.do", "action", "moveDown");
    String moved = layers(page);
    assertTrue(moved, moved.indexOf("second <input") < moved.indexOf("points <input"));
    WebApp.submit(layer(page, 2), "map.tools.layers.RemoveLayer.do");
    String removed = layers(page);
    assertTrue(removed, !removed.contains("second <input") && removed.contains("points <input"));
    // the map keeps the points of the layer left
    assertTrue(MapTest.red(MapTest.image(WebApp.get(mapPath)), 167, 100) > 10);
  }

  /** The page that the options form of the first layer leads to for target, after the redirects. */
  private static String options(WebApp.Answer page, String target) throws Exception {
    return WebApp.follow(WebApp.submit(page, "map.tools.layers.UpdateLayerOptions.do", "targetPage", target)).body;
  }

  @Test
  public void optionsLeadToTheLabelAndDisplayStylesAndTheThematicWizard() throws Exception {
    WebApp.Answer page = layersPage();
    String label = options(page, "goLabel");
    assertTrue(label, label.contains("<p id=\"style\">Font: Font (&#034;Arial&#034;,0,9,0)</p>"));
    // no style chosen yet in the session: the style selector starts from the plain symbol
    String display = options(page, "goDisplay");
    assertTrue(display, display.contains("<p id=\"style\">Symbol: Symbol (35,0,12)</p>"));
    assertTrue(options(page, "goThematic").contains("<a href=\"ThemeActionSelection?layerID=1\">points</a>"));
  }

  @Test
  public void theDisplayStyleChosenInTheOptionsColoursTheLayerOnceApplied() throws Exception {
    WebApp.Answer page = layersPage();
    // the first layer's style overridden: the style selector opened in a window of its own over the layers page (its opener)
    String opener = StyleSelectorTest.opener(page.body, "/kms/map.tools.layers.UpdateLayerOptions.do");
    WebApp.Answer style = WebApp.follow(WebApp.submitAsShown(page, "map.tools.layers.UpdateLayerOptions.do", "styleOverride", "true",
        "targetPage", "goDisplay"));
    // its symbol made blue, kept (OK): the answer shows the style's sample in the layers page's sampleImage and closes
    style = WebApp.follow(WebApp.submit(style, "map.graphics.SetSymbolColorRGB.do", "red", "0", "green", "0", "blue", "255"));
    String answer = WebApp.follow(WebApp.submit(style, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")).body;
    Matcher sample = Pattern.compile("window.opener.document.sampleImage.src='[^']*?/kms/([^']+)';window.close\\(\\);").matcher(answer);
    assertTrue(answer, sample.find() && opener != null && opener.contains("<img name=\"sampleImage\""));
    assertTrue(StyleSelectorTest.pixels(MapTest.image(WebApp.get(sample.group(1))), 0x0000ff) > 10);
    // labels with ID, then a display zoom range posted for the second layer: both pending for it alone, the first layer's forms show its own options
    page = WebApp.follow(WebApp.submitAsShown(layer(page, 2), "map.tools.layers.UpdateLayerOptions.do", "labelWith", "ID"));
    page = WebApp.follow(WebApp.submitAsShown(layer(page, 2), "map.tools.layers.UpdateLayerOptions.do", "displayZoomLayering", "true",
        "displayZoomMin", "0", "displayZoomMax", "60", "targetPage", "goSubmit"));
    assertTrue(page.body, layer(page, 2).body.contains("labels with <input name=\"labelWith\" value=\"ID\">"));
    // the first layer's options kept as the layers page shows them, its own labels with NAME, then applied: the navigator's map draws
    // the west symbol's centre blue, the first layer still labelled with NAME
    page = WebApp.follow(WebApp.submitAsShown(page, "map.tools.layers.UpdateLayerOptions.do", "styleOverride", "true", "targetPage", "goSubmit"));
    assertTrue(page.body, page.body.contains("labels with <input name=\"labelWith\" value=\"NAME\">"));
    WebApp.Answer nav = LayerOptionsTest.applyOptions(navigator, page);
    assertEquals(0x0000ff, MapTest.map(nav).getRGB(167, 100) & 0xffffff);
    assertTrue(LayerOptionsTest.layers(nav).body.contains("labels with <input name=\"labelWith\" value=\"NAME\">"));
  }

  @Test
  public void aLayerMadeNotSelectableOnTheLayersPageIsNotSelectedByAClick() throws Exception {
    String tool = "tool.com.obbelio.map.tools.";
    WebApp.Answer page = Project.navigator("navselectable", tool + "layers.client.LayersDialogMapToolInfo.use", "true",
        tool + "browse.SelectByPointMapToolInfo.use", "true", tool + "sigma.SigmaMapToolInfo.use", "true");
    WebApp.Answer layers = WebApp.get(WebApp.link(page, "Layers"));
    WebApp.submitAsShown(layers, "map.tools.layers.SelectableUpdate.do", "selectable", null);
    assertTrue(WebApp.get(WebApp.link(page, "Layers")).body.contains("<input type=\"checkbox\" name=\"selectable\" value=\"true\"> "));
    // a click on the west symbol selects nothing
    WebApp.submit(page, "map.tools.browse.SelectByPointTool.do", "x", "167", "y", "100");
    assertTrue(WebApp.get(WebApp.link(page, "Update")).body.contains("no selection"));
  }
}
