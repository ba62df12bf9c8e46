package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The navigator's ways in to the tools that take a point, points or fields of the map, or a link: each form posts what its action reads. */
public class NavigatorWaysInTest {
  private static final String[] TOOLS = {"nav.client.ZoomInMapToolInfo", "info.client.InfoMapToolInfo", "hotlink.HotLinkMapToolInfo",
      "refresh.RefreshMapToolInfo", "rule.RuleMapToolInfo", "status.ZoomAndCenterComponentMapToolInfo", "cursor.CursorMapToolInfo",
      "overview.OverviewMapToolInfo", "annotation.AnnotationMapToolInfo", "search.SearchMapToolInfo"};

  /** A fresh navigator's page of a project that shows the tools above, from the login page and the menu. */
  static WebApp.Answer navigator() throws Exception {
    List<String> properties = new ArrayList<>();
    for (String tool : TOOLS) {
      properties.add("tool.com.obbelio.map.tools." + tool + ".use");
      properties.add("true");
    }
    // the search tool searches the project's layers
    properties.add("baseSearch");
    properties.add("true");
    return Project.navigator("navwaysin", properties.toArray(new String[0]));
  }

  @Test
  public void zoomRecenterAndStatusAnswerTheMapRedrawn() throws Exception {
    WebApp.Answer page = navigator();
    // a click on the west symbol of the 600 by 400 map: half the view, centred there
    WebApp.Answer in = WebApp.submit(page, "map.tools.nav.ZoomInTool.do", "initialX", "167", "initialY", "100", "lastX", "167", "lastY", "100");
    assertTrue(MapTest.red(MapTest.image(in), 300, 200) > 10);
    // twice the view around the centre: the east symbol 267 pixels right of the west one
    WebApp.Answer out = WebApp.submit(page, "map.tools.nav.ZoomOutTool.do", "initialX", "300", "initialY", "200", "lastX", "300", "lastY", "200");
    assertTrue(MapTest.red(MapTest.image(out), 567, 200) > 10);
    assertTrue(MapTest.red(MapTest.image(WebApp.submit(page, "map.tools.nav.RecenterTool.do", "mapimage.x", "567", "mapimage.y", "200")), 300, 200) > 10);
    WebApp.Answer set = WebApp.submit(page, "map.tools.status.ZoomAndCenterToolBean.do", "zoom", "100", "centerX", "-0.2", "centerY", "0.15");
    assertTrue(MapTest.red(MapTest.image(set), 300, 200) > 10);
    assertTrue(WebApp.get(WebApp.link(page, "Zoom and centre")).body.contains("temp.labelCenterX='Longitude'"));
  }

  @Test
  public void infoFindsTheFeatureAtThePointClicked() throws Exception {
    WebApp.Answer page = navigator();
    WebApp.Answer info = WebApp.submit(page, "map.tools.info.client.InfoToolBean.do", "mapimage.x", "167", "mapimage.y", "100");
    assertEquals(info.toString(), 302, info.status);
    String shown = WebApp.get(WebApp.path(info.location)).body;
    assertTrue(shown, shown.contains("<td>west</td>") && !shown.contains("<td>east</td>"));
  }

  @Test
  public void rulerCursorOverviewAndRefreshAnswerFromThePage() throws Exception {
    WebApp.Answer page = navigator();
    // 600 pixels of a 0.9 degree wide view at the equator
    String ruler = WebApp.submit(page, "map.tools.rule.GetDistance.do", "points", "0,200,600,200").body;
    assertTrue(ruler, ruler.contains(">100 km<"));
    assertTrue(WebApp.get(WebApp.link(page, "Cursor position")).body.contains("<coordsysUnit>degrees</coordsysUnit>"));
    // the overview (150 by 100, 100 km wide): a click 33 pixels right of its centre centres the map below the east symbol
    String bounds = WebApp.submit(page, "map.tools.overview.OverviewTool.do", "overview.x", "108", "overview.y", "50").body;
    double xmin = Double.parseDouble(bounds.replaceAll(".*xmin:([-0-9.E]+).*", "$1"));
    double xmax = Double.parseDouble(bounds.replaceAll(".*xmax:([-0-9.E]+).*", "$1"));
    assertEquals(bounds, 0.2, (xmin + xmax) / 2, 0.01);
    // the navigator's page again, with the map redrawn there: the east symbol 100 pixels above the centre
    WebApp.Answer refreshed = WebApp.get(WebApp.link(page, "Refresh"));
    assertTrue(MapTest.red(MapTest.map(refreshed), 300, 100) > 10);
  }

  @Test
  public void anAnnotationAddedOnTheMapShowsWhereItWasClicked() throws Exception {
    WebApp.Answer page = navigator();
    assertEquals(0, MapTest.red(MapTest.map(page), 300, 40));
    // a click on the map above its points, then the note's text on the page it leads to: the note's red symbol (a font's
    // small glyph) where it was clicked
    WebApp.Answer clicked = WebApp.submit(page, "servlet/tools.annotation./Annotation", "mapimage.x", "300", "mapimage.y", "40");
    assertEquals(clicked.toString(), 302, clicked.status);
    String done = WebApp.submit(WebApp.get(WebApp.path(clicked.location)), "servlet/tools.annotation./CreateAnnotation", "description", "meet").body;
    assertTrue(done, done.contains(">done</div>"));
    assertTrue(MapTest.red(MapTest.map(page), 300, 40) > 4);
  }

  @Test
  public void siteSearchFindsTheFeatureNamedInTheProjectIndexed() throws Exception {
    navigator();
    // the administrator reindexes the site from the console's menu
    WebApp.login("admin", "admin");
    String reindexing = WebApp.link(WebApp.get("menu.struts.Menu.do"), "Full text search reindexing");
    WebApp.submit(WebApp.get(reindexing), "map.search.lucene.IndexSite.do");
    for (int i = 0; i < 120 && !WebApp.get(reindexing).body.contains("Not Indexing"); i++) {
      Thread.sleep(500);
    }
    String found = WebApp.submit(navigator(), "map.tools.search.SearchProject.do", "searchValue", "west").body;
    assertTrue(found, found.contains("<b>west<\\/b>") && !found.contains("east"));
  }
}
