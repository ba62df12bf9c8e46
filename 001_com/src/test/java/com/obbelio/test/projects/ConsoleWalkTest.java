package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.test.WebApp;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.mapj.FeatureLayer;

import java.io.ByteArrayInputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** From the login page and the console's menu to the projects, their maps and sessions, by the pages' links and forms. */
public class ConsoleWalkTest {
  @BeforeClass
  public static void projects() throws Exception {
    // the navigator's project, its cities drawn red at (-0.2, 0.15) and (0.2, 0.15)
    com.obbelio.test.nav.Project.keyFor("walked", "walker", "title", "Walked cities", "publishDate", "1356998400000",
        "tool.com.obbelio.map.tools.session.SessionInfoMapToolInfo.use", "true", "tool.com.obbelio.map.tools.browse.SelectByPointMapToolInfo.use", "true",
        "tool.com.obbelio.map.tools.browse.AddLayerMapToolInfo.use", "true", "tool.com.obbelio.map.tools.annotation.AnnotationMapToolInfo.use", "true");
    com.obbelio.test.nav.Project.keyFor("older", "walker", "title", "Older cities", "publishDate", "1262304000000");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?)", "walked", "walker", "owner", "walked", "walker", "download");
    }
    WebApp.addUser("walker", "secret", "Author");
  }

  private static WebApp.Answer ok(String path) throws Exception {
    WebApp.Answer page = WebApp.get(path);
    assertEquals(path + "\n" + page, 200, page.status);
    return page;
  }

  /** The console's project list, from the login and the menu. */
  private static WebApp.Answer projectList() throws Exception {
    WebApp.login("walker", "secret");
    return WebApp.menuPage("Projects");
  }

  /** The red pixels of the image at the link near x, y. */
  private static int red(String imagePath, int x, int y) throws Exception {
    return com.obbelio.test.nav.MapTest.red(ImageIO.read(new ByteArrayInputStream(ok(imagePath).bytes)), x, y);
  }

  /** The form of the page that posts to action, its fields' names and values, with the values given (name, value, ...). */
  private static WebApp.Answer submit(String page, String action, String... values) throws Exception {
    WebApp.Answer answer = WebApp.submit(new WebApp.Answer(200, "text/html", page.getBytes(StandardCharsets.UTF_8), null), action, values);
    return answer.location == null ? answer : ok(WebApp.path(answer.location));
  }

  /** The project's page, from the list of all the projects. */
  private static WebApp.Answer projectPage() throws Exception {
    WebApp.login("walker", "secret");
    return WebApp.project(">Walked cities | ", "Project");
  }

  /** The navigator, from the map that the project list shows. */
  private static WebApp.Answer navigator() throws Exception {
    WebApp.login("walker", "secret");
    return WebApp.navigator("Walked cities");
  }

  @Test
  public void theProjectListLeadsByYearToEachProjectsPagesMapDetailAndDownload() throws Exception {
    WebApp.Answer list = projectList();
    assertEquals(200, WebApp.get(WebApp.link(list, "New project")).status);
    WebApp.Answer year = ok(WebApp.link(list, "2013"));
    assertTrue(year.body, year.body.contains("Walked cities") && !year.body.contains("Older cities"));
    assertTrue(ok(WebApp.link(year, "Project")).body.contains("<h1>Walked cities</h1>"));
    assertTrue(ok(WebApp.link(year, "Detail")).body.contains("<h1>Walked cities</h1>"));
    assertEquals("application/zip", ok(WebApp.link(year, "Download")).contentType);
    WebApp.Answer map = ok(WebApp.link(year, "Map"));
    assertTrue(map.body, map.body.contains("<img id=\"mapImage\""));
  }

  @Test
  public void theSearchFormListsTheProjectsFoundWithTheirLinks() throws Exception {
    // a new browser: the list's kind is not in its cookies yet
    ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
    WebApp.Answer found = submit(projectList().body, "map.projects.struts.SearchProjects.do", "searchText", "WALKED");
    assertTrue(found.body, found.body.contains("Walked cities") && !found.body.contains("Older cities"));
    assertTrue(ok(WebApp.link(found, "Detail")).body.contains("<h1>Walked cities</h1>"));
  }

  @Test
  public void theProjectPagesMapShowsTheDataAndLeadsToTheNavigatorAndBack() throws Exception {
    WebApp.Answer map = ok(WebApp.link(projectPage(), "Map"));
    String image = map.body.replaceAll("(?s).*<img id=\"mapImage\"[^>]* src=\"/kms/([^\"]+)\".*", "$1");
    // 100 km over the map's 700 by 450 pixels: the cities 156 pixels left and right of the centre, 117 above
    assertTrue(red(image, 194, 108) > 10 && red(image, 506, 108) > 10);
    assertEquals(0, red(image, 350, 108));
    assertTrue(ok(WebApp.link(map, "Navigator")).body.contains("<img id=\"map\""));
    assertTrue(ok(WebApp.link(map, "Project")).body.contains("<h1>Walked cities</h1>"));
  }

  @Test
  public void aSessionSavedWithAnAnnotationLoadsBack() throws Exception {
    WebApp.Answer nav = navigator();
    // the navigator's annotation form: the map clicked above the cities, then the note's text on the page it leads to
    WebApp.Answer note = submit(nav.body, "servlet/tools.annotation./Annotation", "mapimage.x", "300", "mapimage.y", "40");
    assertTrue(note.body, submit(note.body, "servlet/tools.annotation./CreateAnnotation", "description", "meet").body.contains(">done</div>"));
    WebApp.Answer sessions = ok(WebApp.link(nav, "Sessions"));
    String map = sessions.body.replaceAll("(?s).*name=\"mapInstanceKey\" value=\"(\\d+)\".*", "$1");
    String list = submit(sessions.body, "map.session.ui.SaveSessionInfo.do", "name", "Annotated", "description", "").body;
    // the row of the session saved
    WebApp.Answer loaded = submit(list.substring(list.lastIndexOf("<tr>", list.indexOf("value=\"Annotated\""))),
        "ui/base/pub/session/loadClientSessionInfo.do");
    // the map loaded, another one, draws the note's red symbol where it was clicked
    String key = loaded.body.replaceAll("(?s).*\"mapInstanceKey\": \"(\\d+)\".*", "$1");
    assertTrue(loaded.body, !key.equals(map) && red("servlet/tools.nav.server./Map?mapInstanceKey=" + key + "&format=image/png", 300, 40) > 4);
  }

  @Test
  public void aSessionSavedWithAKeptSelectionLayerLoadsBack() throws Exception {
    WebApp.Answer nav = navigator();
    // the west city clicked with the selection tool on the navigator's 600 by 400 map, the selection kept as the layer West
    submit(nav.body, "map.tools.browse.SelectByPointTool.do", "x", "167", "y", "100");
    assertTrue(submit(ok(WebApp.link(nav, "Add layer")).body, "map.tools.addlayer.RenameLayer.do", "newName", "West").body.contains("\"done\""));
    String list = submit(ok(WebApp.link(nav, "Sessions")).body, "map.session.ui.SaveSessionInfo.do", "name", "Kept", "description", "").body;
    WebApp.Answer loaded = submit(list.substring(list.lastIndexOf("<tr>", list.indexOf("value=\"Kept\""))),
        "ui/base/pub/session/loadClientSessionInfo.do");
    // the map loaded holds the layer West with the west city alone
    MapWrapper map = MapStore.getMapWrapper(loaded.body.replaceAll("(?s).*\"mapInstanceKey\": \"(\\d+)\".*", "$1"));
    String west = map.getWorkspace().getGeoset().findLayerByName("West").getLayerID() + "";
    FeatureSet features = ((FeatureLayer) map.getMapJ().getLayers().get(west)).searchAll(null, QueryParams.ALL_PARAMS);
    assertEquals(-0.2, features.getNextFeature().getGeometry().getBounds().center().x, 0.01);
    assertNull(features.getNextFeature());
  }

  @Test
  public void theSessionsOwnerGrantsChangesAndWithdrawsItsAccess() throws Exception {
    WebApp.Answer tool = ok(WebApp.link(navigator(), "Sessions"));
    submit(tool.body, "map.session.ui.SaveSessionInfo.do", "name", "Shared", "description", "");
    WebApp.Answer sessions = ok(WebApp.link(projectPage(), "Sessions"));
    WebApp.Answer access = ok(WebApp.link(sessions, "Access"));
    access = submit(access.body, "map.session.ui.AddAccess.do", "principals", "eve", "permissions", "view");
    assertTrue(access.body, access.body.contains("<tr><td>eve</td><td>view</td>"));
    access = submit(access.body, "map.session.ui.ModifyAccess.do", "permissions", "owner");
    assertTrue(access.body, access.body.contains("<tr><td>eve</td><td>owner</td>"));
    access = submit(access.body, "map.session.ui.DeleteAccess.do");
    assertFalse(access.body, access.body.contains("<td>eve</td>"));
  }
}
