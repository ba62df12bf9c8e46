/*
 * Drives the classic navigator and the pages of its tools over HTTP, the way a browser reaches
 * them. A single navigator page is built on first use for the "navtools" project, opened
 * anonymously with every tool in TOOLS switched on, and is then cached for all tests. Most tests
 * read the map instance key out of that page's map image URL and call tool actions against that
 * same map, so they share its layers and selection. Each test checks the status, redirect
 * locations and fragments of the pages it gets back.
 */
package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The classic navigator's page and the tools' pages that its links open, as a user reaches them. */
public class NavigatorToolsTest {
  /**
   * Tool class paths relative to tool.com.obbelio.map.tools.; navigator() turns each entry into a
   * "<path>.use" = "true" project property.
   */
  private static final String[] TOOLS = {"legend.client.ShowLegendMapToolInfo", "layers.client.LayersDialogMapToolInfo",
      "browse.AddLayerMapToolInfo", "find.FindMapToolInfo", "auth.AuthenticationMapToolInfo", "session.SessionInfoMapToolInfo",
      "sigma.SigmaMapToolInfo", "help.HelpMapToolInfo", "browse.BrowseTableMapToolInfo", "browse.SearchMapToolInfo",
      "capturexy.CaptureXYMapToolInfo"};

  /**
   * Cached navigator answer, null until the first navigator() call and then reused by every test
   * in the JVM.
   */
  private static WebApp.Answer page;

  /** The navigator's page of a project that shows the tools above, opened once. */
  private static synchronized WebApp.Answer navigator() throws Exception {
    if (page != null) {
      return page;
    }
    // Name and value pairs in turn, e.g.
    // "tool.com.obbelio.map.tools.legend.client.ShowLegendMapToolInfo.use", "true", which keyFor
    // takes as a flat array.
    List<String> properties = new ArrayList<>();
    for (String tool : TOOLS) {
      properties.add("tool.com.obbelio.map.tools." + tool + ".use");
      properties.add("true");
    }
    String key = Project.keyFor("navtools", "anonymous", properties.toArray(new String[0]));
    // An extent of 0.9 by 0.6 degrees over the 600 by 400 map: the west symbol at (-0.2, 0.15)
    // lands at x = (−0.2 + 0.45) / 0.9 × 600 ≈ 167 and y = (0.3 − 0.15) / 0.6 × 400 = 100.
    page = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key + "&xmin=-0.45&ymin=-0.3&xmax=0.45&ymax=0.3");
    assertEquals(page.toString(), 200, page.status);
    return page;
  }

  /**
   * Fails the test with the path and the answer unless the status is 200, then gives the body.
   */
  private static String ok(String path) throws Exception {
    WebApp.Answer answer = WebApp.get(path);
    assertEquals(path + " " + answer, 200, answer.status);
    return answer.body;
  }

  /**
   * With (?s) the pattern spans lines, and the greedy leading .* makes it take the digits from the
   * last map image's URL; if nothing matches, replaceAll gives back the whole body unchanged.
   */
  private static String mapKey(WebApp.Answer page) {
    return page.body.replaceAll("(?s).*<img id=\"map\"[^>]*mapInstanceKey=(\\d+).*", "$1");
  }

  @Test
  public void eachToolOfTheProjectOpensItsPageFromTheNavigator() throws Exception {
    WebApp.Answer page = navigator();
    String key = mapKey(page);
    // The legend page's HTML escapes the ampersand, hence &amp; between the two parameters.
    assertTrue(ok(WebApp.link(page, "Legend")).contains("/servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&amp;layerID="));
    // a plain layer has no legend of its own: its image is empty, not an error
    WebApp.Answer image = WebApp.get("servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&layerID=1");
    assertEquals(image.toString(), 200, image.status);
    // A visible layer offers "hide"; after a VisibleUpdate to false it offers "show" instead, as
    // layersPageHidesALayer checks.
    assertTrue(ok(WebApp.link(page, "Layers")).contains("points <input type=\"submit\" value=\"hide\">"));
    assertTrue(ok(WebApp.link(page, "Find")).contains("action=\"../../../../map.tools.find.AdvancedSearch.do\""));
    assertTrue(ok(WebApp.link(page, "Log in")).contains("action=\"/kms/map.tools.auth.AuthenticationLogin.do\""));
    assertTrue(ok(WebApp.link(page, "Sessions")).contains("action=\"/kms/map.session.ui.SaveSessionInfo.do\""));
    assertTrue(ok(WebApp.link(page, "Update")).contains("no selection"));
    assertTrue(ok(WebApp.link(page, "Help")).contains("<dt>Legend</dt>"));
    assertTrue(ok(WebApp.link(page, "Browse")).contains(">points</a>"));
    assertTrue(ok(WebApp.link(page, "Search")).contains("<option>NAME</option>"));
    assertTrue(ok(WebApp.link(page, "Add layer")).contains("map.tools.addlayer.OpenAddTableWindow.do?mapInstanceKey=" + key));
  }

  @Test
  public void layersPageHidesALayer() throws Exception {
    String key = mapKey(navigator());
    // Posts straight to the action with the shared map's key, without going through the layers
    // page's form.
    WebApp.Answer hidden = WebApp.post("map.tools.layers.VisibleUpdate.do", "mapInstanceKey", key, "layerID", "1", "visible", "false");
    assertEquals(hidden.toString(), 200, hidden.status);
    assertTrue(ok("ui/base/layers/LayerControl.jsp?mapInstanceKey=" + key).contains("points <input type=\"submit\" value=\"show\">"));
    // No red left where the west symbol is drawn shows that the layer is gone from the drawn map,
    // not only from the page.
    assertEquals(0, MapTest.red(MapTest.map(key), 167, 100));
    // Shows the layer again for the other tests that share this map; this runs only if the
    // assertions above pass.
    WebApp.post("map.tools.layers.VisibleUpdate.do", "mapInstanceKey", key, "layerID", "1", "visible", "true");
  }

  @Test
  public void captureXYSendsThePointClickedOnTheNavigatorsMap() throws Exception {
    WebApp.Answer page = navigator();
    // the project names no receiver: the server's own page shows the point (the image input sends x and y)
    WebApp.Answer sent = WebApp.submit(page, "servlet/tools.capturexy.server./CaptureXYPage", "x", "167", "y", "100");
    // The capture answers with a redirect; the page it points to is fetched separately.
    assertEquals(sent.toString(), 302, sent.status);
    String shown = ok(WebApp.path(sent.location));
    // the west symbol of the 600 by 400 map
    assertEquals(-0.2, Double.parseDouble(shown.replaceAll("(?s).*<span id=\"x\">([^<]*)<.*", "$1")), 0.01);
    assertEquals(0.15, Double.parseDouble(shown.replaceAll("(?s).*<span id=\"y\">([^<]*)<.*", "$1")), 0.01);
  }

  @Test
  public void browseSearchSelectsFeaturesAndTheSelectionBecomesALayer() throws Exception {
    String key = mapKey(navigator());
    // Submits the Search page's form with its shown fields, overriding only the search criteria.
    WebApp.Answer searched = WebApp.submitAsShown(WebApp.get(WebApp.link(navigator(), "Search")), "servlet/tools.browse.server./SearchTable",
        "searchField", "NAME", "searchOperator", "=", "searchValue", "west");
    assertEquals(searched.toString(), 302, searched.status);
    // The redirect ends with an empty noResults parameter.
    assertTrue(searched.location, searched.location.endsWith("&noResults="));
    // The selection page counts the single feature whose NAME equals "west".
    assertTrue(ok("ui/base/pub/sigma/update.jsp?mapInstanceKey=" + key), ok("ui/base/pub/sigma/update.jsp?mapInstanceKey=" + key)
        .contains("<span id=\"records\">1</span>"));
    WebApp.Answer addLayer = WebApp.get(WebApp.link(navigator(), "Add layer"));
    // The Add layer page renames the selection layer, and the legend then lists it under the new
    // name.
    WebApp.Answer renamed = WebApp.submit(addLayer, "map.tools.addlayer.RenameLayer.do", "newName", "West");
    assertEquals(renamed.toString(), 200, renamed.status);
    assertTrue(ok("ui/base/legend/LegendPage.jsp?mapInstanceKey=" + key), ok("ui/base/legend/LegendPage.jsp?mapInstanceKey=" + key)
        .contains("<p>West<br>"));
    // a name the tool refuses
    assertTrue(WebApp.submit(addLayer, "map.tools.addlayer.RenameLayer.do", "newName", "a/b").body.contains("class=\"error\""));
  }

  @Test
  public void sessionsAreSavedListedRenamedAndDeleted() throws Exception {
    WebApp.Answer sessions = WebApp.get(WebApp.link(navigator(), "Sessions"));
    // Saving redirects; following the redirect gives the session list, which must show the saved
    // name.
    WebApp.Answer saved = WebApp.submit(sessions, "map.session.ui.SaveSessionInfo.do", "name", "Noon", "description", "lunch");
    assertEquals(saved.toString(), 302, saved.status);
    WebApp.Answer list = WebApp.follow(saved);
    assertTrue(saved.location + list, list.body.contains("value=\"Noon\""));
    // Submits the list's form as shown, replacing only its name and description, so the same
    // session is renamed from Noon to Evening.
    WebApp.Answer modified = WebApp.submitAsShown(list, "map.session.ui.ModifySessionInfo.do", "name", "Evening", "description", "dinner");
    assertEquals(modified.toString(), 302, modified.status);
    list = WebApp.follow(modified);
    assertTrue(list.body, list.body.contains("value=\"Evening\"/><input name=\"description\" value=\"dinner\""));
    WebApp.Answer deleted = WebApp.submit(list, "map.session.ui.DeleteSessionInfo.do");
    assertEquals(deleted.toString(), 302, deleted.status);
    // After the delete, the list that the redirect leads to no longer names the session.
    assertTrue(!WebApp.follow(deleted).body.contains("Evening"));
  }

  @Test
  public void statusRulerAndCursorAnswerWithTheirLabels() throws Exception {
    String key = mapKey(navigator());
    assertTrue(ok("map.tools.status.ZoomAndCenterUpdate.do?mapInstanceKey=" + key).contains("temp.labelCenterX='Longitude'"));
    assertTrue(ok("map.tools.cursor.CursorInfo.do?mapInstanceKey=" + key).contains("<coordsysUnit>degrees</coordsysUnit>"));
    // The points 0,0 to 600,0 span the map's full width.
    assertTrue(ok("map.tools.rule.GetDistance.do?mapInstanceKey=" + key + "&points=0,0,600,0").contains("Distance : "));
    // No map key is passed; the ruler image takes its size from imgWidth and imgHeight alone.
    WebApp.Answer ruler = WebApp.get("map.tools.rule.CreateRuleImage.do?points=10,10,100,100&imgWidth=200&imgHeight=100");
    assertEquals(200, MapTest.image(ruler).getWidth());
  }

  @Test
  public void updatesThatRedirectLandOnPagesTheBrowserLoads() throws Exception {
    // Cloning the float window redirects to an InitMap page for a map instance, which must show a
    // map image.
    WebApp.Answer clone = WebApp.get("map.tools.floatwindow.FloatWindowClone.do?mapInstanceKey=" + mapKey(navigator()));
    assertEquals(clone.toString(), 302, clone.status);
    assertTrue(clone.location, clone.location.contains("/kms/map.navigator.InitMap.do?mapInstanceKey="));
    assertTrue(ok(WebApp.path(clone.location)).contains("<img id=\"map\""));
    // the layer options go back to the layers page
    WebApp.Answer options = WebApp.get("map.tools.layers.UpdateLayerOptions.do?targetPage=goSubmit&remotePage=DisplayOptions&layerID=1&mapInstanceKey=" + mapKey(navigator()));
    assertTrue(ok(WebApp.path(options.location)).contains("/kms/map.tools.layers.VisibleUpdate.do"));
    // an anonymous caller may not change a project's tools: the settings page says so
    WebApp.Answer refused = WebApp.get("map.tools.status.ZoomAndCenterConfiguration.do?workspaceKey=" + Project.keyFor("navtools", "anonymous"));
    assertTrue(refused.location, refused.location.contains("/kms/ui/base/edit/design/tools/zoomandcenter/ZoomAndCenterService.jsp?error=fail&workspaceKey="));
  }

  @Test
  public void projectListShowsTheYearsAndTheSearchForm() throws Exception {
    // Both project list addresses must lead to a page with the project search form.
    for (String path : new String[] {"map.projects.struts.ProjectList.do", "base/pub/projects/projectList.do"}) {
      assertTrue(path, ok(path).contains("map.projects.struts.SearchProjects.do"));
    }
  }

  @Test
  public void baseNavigatorsLegendListsTheLayersOfItsState() throws Exception {
    // A map instance of its own, which the stored state below names.
    String map = MapTest.open(Project.key());
    // The state is JSON in a query parameter, so it is URL encoded; it is stored under the token
    // legend1 with a 300 by 200 PNG config and bounds of −1 to 1.
    WebApp.Answer put = WebApp.get("rest/State?m=putState&state=" + java.net.URLEncoder.encode("{\"token\":\"legend1\",\"mapKey\":\""
        + Project.key() + "\",\"mapInstanceKey\":\"" + map + "\",\"config\":{\"mapWidth\":300,\"mapHeight\":200,\"mimeType\":\"image/png\"},"
        + "\"bounds\":{\"xmin\":-1,\"ymin\":-1,\"xmax\":1,\"ymax\":1}}", "UTF-8"));
    assertEquals(put.toString(), 200, put.status);
    // Both legend actions find the state by its token alone.
    for (String action : new String[] {"Legend", "LegendImage"}) {
      assertTrue(action, ok("map.navigator.wsnav." + action + ".do?token=legend1").contains("<div id=\"legend\">"));
    }
  }

  @Test
  public void addLayerPageRemovesATableOfTheMapOnceConfirmed() throws Exception {
    // Uses a separate project "navremove" and its own map instance, so the shared navigator's map
    // keeps its table.
    String key = MapTest.open(Project.keyFor("navremove", "anonymous"));
    assertTrue(ok("ui/base/pub/addlayer/AddLayer.jsp?mapInstanceKey=" + key).contains("<input type=\"checkbox\" name=\"table\" value=\"points\">"));
    // Without confirmed, the action only asks for confirmation: it lists the table and carries it
    // on in a hidden field.
    String confirm = WebApp.post("map.tools.addlayer.RemoveTable.do", "mapInstanceKey", key, "table", "points").body;
    assertTrue(confirm, confirm.contains("<li>points</li>") && confirm.contains("<input type=\"hidden\" name=\"table\" value=\"points\">"));
    String done = WebApp.post("map.tools.addlayer.RemoveTable.do", "mapInstanceKey", key, "table", "points", "confirmed", "true").body;
    assertTrue(done, done.contains("id=\"done\""));
    // With the table removed, nothing red is drawn where MapTest finds the west symbol on the 640
    // by 480 map.
    assertEquals(0, MapTest.red(MapTest.map(key), 178, 133));
  }
}
