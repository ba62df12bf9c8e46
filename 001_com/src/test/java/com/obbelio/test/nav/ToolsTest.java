/*
 * Drives the map tools over HTTP against the small project of Project, whose two red symbols sit
 * at (178,133) and (462,133) on a 640 by 480 map 100 km wide. Most tests open their own map
 * instance, call a tool's action with that instance's key, then read the redrawn image and check
 * red pixels where the view's change should have moved the symbols. The overview tests first get
 * an overview key from the main map's key, and the thumbnail and embed tests work from the project
 * key alone.
 */
package com.obbelio.test.nav;

import static com.obbelio.test.nav.MapTest.map;
import static com.obbelio.test.nav.MapTest.open;
import static com.obbelio.test.nav.MapTest.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The navigation tools of the tool bar, the overview map and the embedded map. */
public class ToolsTest {
  /**
   * Parameters are appended after the key as they are, so each must begin with "&"; only the
   * status is checked, and the view's change is read later from the map image.
   */
  private static void tool(String tool, String key, String parameters) throws Exception {
    WebApp.Answer answer = WebApp.get("map.tools.nav." + tool + ".do?mapInstanceKey=" + key + parameters);
    assertEquals(answer.toString(), 200, answer.status);
  }

  @Test
  public void zoomInToolHalvesTheViewAroundTheClick() throws Exception {
    String key = open(Project.key());
    // The click is on the symbols' row, midway between them; halving the view doubles their 142
    // pixel offsets to 284, so they land at 36 and 604 on the centre row 240.
    tool("ZoomInTool", key, "&initialX=320&initialY=133&lastX=321&lastY=133");
    // 0.45 degrees wide, centred between the symbols: they lie 284 pixels either side
    BufferedImage image = map(key);
    assertTrue(red(image, 36, 240) > 10);
    assertTrue(red(image, 604, 240) > 10);
    assertEquals(0, red(image, 178, 133));
  }

  @Test
  public void zoomOutToolShowsTheViewInTheDraggedRectangle() throws Exception {
    String key = open(Project.key());
    // A 320 by 240 rectangle around the centre doubles the view: offsets halve, 142 to 71 across
    // (249 and 391) and 107 to about 53 down (row 187).
    tool("ZoomOutTool", key, "&initialX=160&initialY=120&lastX=480&lastY=360");
    BufferedImage image = map(key);
    assertTrue(red(image, 249, 187) > 10);
    assertTrue(red(image, 391, 187) > 10);
  }

  @Test
  public void recenterToolCentresTheClickedPoint() throws Exception {
    String key = open(Project.key());
    // Centring the west symbol moves it to (320,240) and puts the east one 284 pixels to its
    // right.
    tool("RecenterTool", key, "&mapimage.x=178&mapimage.y=133");
    BufferedImage image = map(key);
    assertTrue(red(image, 604, 240) > 10);
    assertEquals(0, red(image, 178, 133));
  }

  private static String overview(String key) throws Exception {
    WebApp.Answer init = WebApp.get("map.tools.overview.InitMapOverview.do?mapInstanceKey=" + key + "&width=200&height=150");
    // Takes the text between "overviewKey: " and the next comma; if the body has no such text, the
    // whole body comes back.
    return init.body.replaceAll(".*overviewKey: (\\S+),.*", "$1").trim();
  }

  @Test
  public void overviewFramesTheMainMapsView() throws Exception {
    String key = open(Project.key());
    String overviewKey = overview(key);
    // Without sourceKey the image request is only redirected to the map servlet.
    WebApp.Answer redirect = WebApp.get("servlet/tools.overview./Image?mapInstanceKey=" + overviewKey);
    assertEquals(302, redirect.status);
    assertTrue(redirect.location, redirect.location.contains("/servlet/tools.nav.server./Map;jsessionid="));
    // four times as wide as the main map: its view is the middle quarter, 50 by 37 pixels
    BufferedImage image = MapTest.image(WebApp.get("servlet/tools.overview./Image?mapInstanceKey=" + overviewKey + "&sourceKey=" + key));
    assertEquals(200, image.getWidth());
    // The checks at 75 and 125 fall on the frame's edges, while the centre between the symbols
    // stays blank.
    assertTrue(red(image, 75, 75) > 10);
    assertTrue(red(image, 125, 60) > 10);
    assertEquals(0, red(image, 100, 75));
  }

  @Test
  public void overviewRatioIsTheProjectsSetting() throws Exception {
    String workspaceKey = Project.key("navratio");
    // The ratio is stored for the workspace before the map is opened, so that map's overview uses
    // it.
    WebApp.get("map.tools.overview.UpdateOverviewConfig.do?workspaceKey=" + workspaceKey + "&ratio=2");
    String key = open(workspaceKey);
    BufferedImage image = MapTest.image(WebApp.get("servlet/tools.overview./Image?mapInstanceKey=" + overview(key) + "&sourceKey=" + key));
    // twice as wide: the frame is half the image
    assertTrue(red(image, 50, 75) > 10);
    // With ratio 2 the frame spans 50 to 150, so 75 now lies inside it.
    assertEquals(0, red(image, 75, 75));
  }

  @Test
  public void clickOnTheOverviewCentresTheMainMapThere() throws Exception {
    String key = open(Project.key());
    String overviewKey = overview(key);
    MapTest.image(WebApp.get("servlet/tools.overview./Image?mapInstanceKey=" + overviewKey + "&sourceKey=" + key));
    // The image request above comes first, so the overview has been drawn before it is clicked.
    WebApp.Answer answer = WebApp.get("map.tools.overview.OverviewTool.do?mapInstanceKey=" + key + "&overview.key=" + overviewKey
        + "&overview.x=150&overview.y=75");
    // 50 pixels of the overview right of its centre are 0.9 degrees (100 km)
    assertTrue(answer.body, answer.body.matches("\\{bounds: \\{xmax:1\\.34\\d*,ymax:0\\.33\\d*,xmin:0\\.44\\d*,ymin:-0\\.33\\d*}}"));
  }

  private static BufferedImage advancedOverview(String source, String overview) throws Exception {
    WebApp.Answer init = WebApp.get("map.tools.overviewadvanced.InitMapOverview.do?workspaceKey=" + source + "&overviewKey=" + overview
        + "&width=200&height=150");
    // Here the key ends at a closing brace rather than a comma.
    String overviewKey = init.body.replaceAll(".*overviewKey: (\\S+)}.*", "$1").trim();
    return MapTest.image(WebApp.get("servlet/tools.overviewadvanced./Image?mapInstanceKey=" + overviewKey + "&sourceKey="
        + source + "&zoomRatio=4"));
  }

  @Test
  public void advancedOverviewFramesTheProjectsViewByTheZoomRatio() throws Exception {
    String key = Project.key();
    BufferedImage image = advancedOverview(key, key);
    // the project's view over 200 pixels, with a frame a quarter as wide around its centre
    assertTrue(red(image, 56, 42) > 10);
    assertTrue(red(image, 75, 75) > 10);
    assertTrue(red(image, 125, 85) > 10);
    assertEquals(0, red(image, 100, 75));
    // over another project (centred at (0,0)), the frame is still around the source project's centre (10,20)
    image = advancedOverview(com.obbelio.test.ws.Project.key(), key);
    assertTrue(red(image, 75, 75) > 10);
    assertTrue(red(image, 125, 85) > 10);
  }

  @Test
  public void thumbnailOfAProjectIsCachedBySize() throws Exception {
    WebApp.Answer answer = WebApp.get("map.server.Thumbnail.do?workspaceKey=" + Project.key() + "&width=160&height=120");
    assertEquals("image/gif", answer.contentType);
    BufferedImage image = MapTest.image(answer);
    // At a quarter of the 640 by 480 size, the west symbol falls at 178/4 and 133/4.
    assertTrue(red(image, 44, 33) > 10);
    assertTrue(new java.io.File("target/kms-data/workspaces/" + Project.KEY + "/cache/kms_160_120.gif").isFile());
    // A width of 1001 is answered with status 500.
    assertEquals(500, WebApp.get("map.server.Thumbnail.do?workspaceKey=" + Project.key() + "&width=1001&height=120").status);
  }

  @Test
  public void embeddedMapIsAnIframeOfTheRequestedSize() throws Exception {
    WebApp.Answer answer = WebApp.get("servlet/com.obbelio.map.server.EmbedMap?workspaceKey=" + Project.key() + "&width=320&height=240");
    assertTrue(answer.body, answer.body.startsWith("document.writeln('<IFRAME "));
    assertTrue(answer.body, answer.body.contains("WIDTH=\"320\" SCROLLING=\"no\" HEIGHT=\"240\""));
    // The iframe's link escapes each "&" as "&amp;" because it sits inside HTML.
    assertTrue(answer.body, answer.body.contains("/kms/map.do?workspaceKey=" + Project.key() + "&amp;width=320&amp;height=240\""));
  }
}
