package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.test.themes.StyleSelectorTest;

/**
 * The layer options of the navigator's layers page, from the login page and the menu: the display options applied with the
 * layer's own style kept, the label options applied, both posted in turn then applied together, the thematic wizard left by its exit.
 */
public class LayerOptionsTest {
  private static final String TOOL = "tool.com.obbelio.map.tools.";

  /** The navigator of a project whose points layer has its own style (blue symbols) and labels. */
  private static WebApp.Answer navigator() throws Exception {
    Project.keyFor("navoptions", "viewer", "title", "navoptions", TOOL + "layers.client.LayersDialogMapToolInfo.use", "true",
        TOOL + "status.ZoomAndCenterComponentMapToolInfo.use", "true", TOOL + "session.SessionInfoMapToolInfo.use", "true");
    File wor = new File("target/kms-data/workspaces/navoptions/navoptions.wor");
    String text = new String(Files.readAllBytes(wor.toPath()), StandardCharsets.ISO_8859_1);
    if (!text.contains("Label")) {
      Files.write(wor.toPath(), (text.replace("Symbol (35,16711680,12)", "Symbol (35,255,12)")
          + "    Label Line None Position Center Font (\"Arial\",0,9,0) Pen (1,2,0)\n      With NAME\n"
          + "      Parallel On Auto On Overlap Off Duplicates On Offset 2\n      Visibility On\n").getBytes(StandardCharsets.ISO_8859_1));
    }
    return Project.navigator("navoptions");
  }

  /** The pixels of the colour rgb within 6 pixels of x, y on the navigator's map. */
  static int pixels(WebApp.Answer navigator, int x, int y, int rgb) throws Exception {
    return StyleSelectorTest.pixels(MapTest.map(navigator).getSubimage(x - 6, y - 6, 13, 13), rgb);
  }

  /** The layers page that the navigator's link opens in a window of its own, the navigator its opener. */
  static WebApp.Answer layers(WebApp.Answer navigator) throws Exception {
    return WebApp.get(WebApp.link(navigator, "Layers"));
  }

  /**
   * "apply the options" on the layers page that the navigator opened: its answer redraws the navigator's map, has the navigator
   * show the layers as they now are and closes; the navigator as that function (reloadLayerControl) loads it again.
   */
  static WebApp.Answer applyOptions(WebApp.Answer navigator, WebApp.Answer layers) throws Exception {
    String answer = WebApp.submit(layers, "map.tools.layers.ApplyLayerOptions.do").body;
    assertTrue(answer, answer.contains("opener.refreshMap();opener.reloadLayerControl('1');close()"));
    String opener = StyleSelectorTest.opener(navigator.body, "/kms/" + WebApp.link(navigator, "Layers"));
    assertTrue("the layers window has no opener: opener.refreshMap() throws", opener != null);
    Matcher functions = Pattern.compile("function refreshMap\\(\\) \\{ toolbars.refreshMap\\(\\); \\} "
        + "function reloadLayerControl\\(layerID\\) \\{ location.href = '/kms/([^']+)'; \\}").matcher(opener);
    assertTrue(opener, functions.find());
    return WebApp.get(functions.group(1));
  }

  /** The layers page's options form that holds the fields changed, sent as shown with those changes, then applied: the navigator reloaded. */
  private static WebApp.Answer apply(WebApp.Answer navigator, String... changes) throws Exception {
    WebApp.Answer layers = WebApp.follow(WebApp.submitAsShown(layers(navigator), "map.tools.layers.UpdateLayerOptions.do", changes));
    return applyOptions(navigator, layers);
  }

  @Test
  public void aDisplayZoomRangeShowsTheLayerInItsOwnStyleInsideTheRangeOnly() throws Exception {
    WebApp.Answer nav = apply(navigator(), "displayZoomLayering", "true", "displayZoomMin", "0", "displayZoomMax", "60", "targetPage", "goSubmit");
    // 100 km wide: the west symbol's place is left blank
    assertEquals(13 * 13, pixels(nav, 167, 100, 0xffffff));
    // 50 km wide, the west symbol 0.1 degree left of the centre: blue, as the layer's style draws it
    WebApp.submit(nav, "map.tools.status.ZoomAndCenterToolBean.do", "zoom", "50", "centerX", "-0.1", "centerY", "0.15");
    assertTrue(pixels(nav, 167, 200, 0x0000ff) > 10);
  }

  @Test
  public void labelOptionsAppliedAreSavedWithTheMap() throws Exception {
    WebApp.Answer nav = navigator();
    apply(nav, "labelWith", "ID", "labelZoomLayering", "true", "labelZoomMin", "0", "labelZoomMax", "30");
    WebApp.submit(WebApp.get(WebApp.link(nav, "Sessions")), "map.session.ui.SaveSessionInfo.do", "name", "Labelled", "description", "");
    String saved;
    try (Stream<Path> files = Files.walk(new File("target/kms-data/workspaces/navoptions/session").toPath())) {
      Path wor = files.filter(path -> path.toString().endsWith(".WOR")).findFirst().get();
      saved = new String(Files.readAllBytes(wor), StandardCharsets.ISO_8859_1);
    }
    // the display options kept as the layer had them, the label options applied
    assertTrue(saved, saved.contains("Display Global") && saved.contains("Symbol (35,255,12)"));
    assertTrue(saved, saved.contains("With ID") && saved.contains("Visibility Zoom (0.0, 30.0) Units \"km\""));
  }

  @Test
  public void aRangeThenLabelsPostedInTurnAreAppliedTogether() throws Exception {
    WebApp.Answer nav = navigator();
    WebApp.Answer layers = WebApp.follow(WebApp.submitAsShown(layers(nav), "map.tools.layers.UpdateLayerOptions.do", "displayZoomLayering", "true",
        "displayZoomMin", "0", "displayZoomMax", "60", "targetPage", "goSubmit"));
    layers = WebApp.follow(WebApp.submitAsShown(layers, "map.tools.layers.UpdateLayerOptions.do", "labelWith", "ID"));
    nav = applyOptions(nav, layers);
    // the range applied: 100 km wide, the west symbol's place is left blank; the labels with ID, as the layers page shows them now
    assertEquals(13 * 13, pixels(nav, 167, 100, 0xffffff));
    assertTrue(layers(nav).body.contains("labels with <input name=\"labelWith\" value=\"ID\">"));
  }

  @Test
  public void theThematicWizardLeftByItsExitLetsTheOptionsBeApplied() throws Exception {
    WebApp.Answer layers = layers(navigator());
    WebApp.Answer wizard = WebApp.follow(WebApp.submitAsShown(layers, "map.tools.layers.UpdateLayerOptions.do", "targetPage", "goThematic"));
    WebApp.Answer end = WebApp.get(WebApp.link(wizard, "exit the wizard"));
    WebApp.Answer nav = WebApp.get(WebApp.link(end, "map"));
    nav = apply(nav, "displayZoomLayering", "true", "displayZoomMin", "0", "displayZoomMax", "60", "targetPage", "goSubmit");
    // the display zoom range applied: 100 km wide, the west symbol's place is left blank
    assertEquals(13 * 13, pixels(nav, 167, 100, 0xffffff));
  }
}
