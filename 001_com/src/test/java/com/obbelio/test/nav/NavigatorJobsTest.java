package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.test.edit.SmtpListener;
import com.obbelio.test.themes.StyleSelectorTest;

/**
 * The navigator's named views, send to a friend and select tools, from the login page and the menu: the project's views
 * listed and gone to, the mail sent from the tool's form, the map redrawn with the selection that the select tools made,
 * counted by the selection page and cleared by unselect all.
 */
public class NavigatorJobsTest {
  private static final String TOOL = "tool.com.obbelio.map.tools.";

  @Test
  public void namedViewsListTheProjectsViewsAndTheMapGoesToTheOneChosen() throws Exception {
    WebApp.Answer page = Project.navigator("navviews", TOOL + "nv.NameViewMapToolInfo.use", "true", TOOL + "nv.CaptureNameViewMapToolInfo.use",
        "true", TOOL + "status.ZoomAndCenterComponentMapToolInfo.use", "true", TOOL + "refresh.RefreshMapToolInfo.use", "true");
    // in another navigator of the project, the map moved to the west symbol, 50 km wide, and that view captured and named as a user does
    WebApp.Answer other = WebApp.navigator("navviews");
    WebApp.submit(other, "map.tools.status.ZoomAndCenterToolBean.do", "zoom", "50", "centerX", "-0.2", "centerY", "0.15");
    String capture = WebApp.link(other, "Capture the view");
    // its form posts to a relative action, beside the capture's command
    assertEquals(200, WebApp.submit(WebApp.get(capture), "app/tools.nv.server./SaveDescription", "description", "West").status);

    // the first navigator, refreshed, lists the saved view, and the map goes there when it is chosen
    page = WebApp.get(WebApp.link(page, "Refresh"));
    assertEquals(0, MapTest.red(MapTest.map(page), 300, 200));
    String west = page.body.replaceAll("(?s).*<option value=\"([^\"]*)\">West</option>.*", "$1");
    assertEquals(200, WebApp.submit(page, "map.tools.nv.NameViewToolBean.do", "selection", west).status);
    // the west symbol at the centre of the map, 50 km wide around it
    assertTrue(MapTest.red(MapTest.map(page), 300, 200) > 10);
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));
  }

  /**
   * The import window that the settings page's link opens, its form sent as multipart/form-data as a browser does (its project as shown,
   * the type and the file given); asserts that its answer calls the opener's hack(status) with "ok", then gives the page that the
   * opener's hack loads.
   */
  private static WebApp.Answer imported(WebApp.Answer settings, String type, String file, String text) throws Exception {
    WebApp.Answer window = WebApp.get(WebApp.link(settings, "import"));
    String answer = WebApp.upload(window.body.replaceAll("(?s).*<form method=\"post\" enctype=\"multipart/form-data\" action=\"/kms/([^\"]*)\".*", "$1"),
        null, "file", file, "text/plain", text.getBytes(StandardCharsets.UTF_8), "workspaceKey",
        window.body.replaceAll("(?s).*name=\"workspaceKey\" value=\"([^\"]*)\".*", "$1"), "importType", type, "selectedProject",
        window.body.replaceAll("(?s).*<select name=\"selectedProject\">\\s*<option value=\"([^\"]*)\".*", "$1"), "dEncoding", "UTF-8").body;
    assertTrue(answer, answer.contains("<script>window.opener.hack(\"ok\");window.close();</script>"));
    String opener = StyleSelectorTest.opener(settings.body, "/kms/" + WebApp.link(settings, "import"));
    assertTrue("the import window has no opener: window.opener.hack() throws", opener != null);
    String hack = opener.replaceAll("(?s).*function hack\\(status\\) \\{ location.href = \"/kms/([^\"]*)\".*", "$1");
    return WebApp.get(hack + "ok");
  }

  @Test
  public void namedViewsImportedFromAnotherProjectAndATextFileAreListedInTheNavigator() throws Exception {
    Project.keyFor("nvfrom", "nvowner", "title", "Views from", "named_view.1.description", "Harbour", "named_view.1.longitude", "0.2",
        "named_view.1.latitude", "0.15", "named_view.1.zoom", "50");
    String to = Project.keyFor("nvto", "nvowner", "title", "Views to", TOOL + "nv.NameViewMapToolInfo.use", "true");
    String others = Project.keyFor("nvothers", "nvstranger", "named_view.1.description", "Reef", "named_view.1.longitude", "0.2",
        "named_view.1.latitude", "0.15", "named_view.1.zoom", "50");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?)", "nvfrom", "nvowner", "owner", "nvto", "nvowner", "owner");
    }
    WebApp.addUser("nvowner", "secret", "Author");
    WebApp.login("nvowner", "secret");
    // the named views' settings page from the menu's projects, the project's Design and Tools pages
    WebApp.Answer tools = WebApp.project(">Views to | ", "Project", "Design", "Tools");
    WebApp.Answer settings = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.nv.NameViewMapToolInfo.use\"", "customize"));
    // the import in a window of its own over the settings page: the views of the other project, then those of a text file
    settings = imported(settings, "project", "", "");
    assertTrue(settings.body, settings.body.contains("The operation succeeded.") && settings.body.contains("value=\"Harbour\""));
    settings = imported(settings, "file", "views.txt", "Lighthouse;-0.2;0.15;25\n");
    assertTrue(settings.body, settings.body.contains("value=\"Harbour\"") && settings.body.contains("value=\"Lighthouse\""));
    // the views of a project that another user owns are refused, not copied
    String refused = WebApp.upload("map.tools.nv.ImportNamedViews.do", null, "file", "", "text/plain", new byte[0], "workspaceKey", to,
        "importType", "project", "selectedProject", others, "dEncoding", "UTF-8").body;
    assertTrue(refused, refused.contains("window.opener.hack(\"fail\");"));
    String navigator = WebApp.navigator("Views to").body;
    assertTrue(navigator, navigator.contains("<option value=\"0.2;0.15;50\">Harbour</option>") && navigator.contains("<option value=\"-0.2;0.15;25\">Lighthouse</option>"));
    assertTrue(navigator, !navigator.contains("Reef"));
  }

  @Test
  public void sendToAFriendMailsTheMapFromTheNavigatorsForm() throws Exception {
    WebApp.Answer page = Project.navigator("navfriend", TOOL + "sendtofriend.client.SendToFriendMapToolInfo.use", "true",
        "sendtofriend.mailhost", "localhost", "sendtofriend.www", "http://localhost/kms/", "sendtofriend.webname", "Our maps",
        "sendtofriend.mailreply", "maps@localhost");
    try (SmtpListener smtp = new SmtpListener(0)) {
      System.setProperty("mail.smtp.port", smtp.port() + "");
      WebApp.Answer form = WebApp.get(WebApp.link(page, "Send to a friend"));
      WebApp.Answer sent = WebApp.submit(form, "servlet/tools.sendtofriend.server./Mail", "mailto", "friend@localhost;bob@localhost",
          "subject", "Points", "namefrom", "Ann", "mailfrom", "ann@localhost", "mailtext", "Look here");
      assertTrue(sent.toString(), sent.location.contains("/ui/base/sendtofriend/Success.jsp?mapInstanceKey="));
      String told = smtp.told();
      // from the project's reply address, to each friend the ';' separates
      assertTrue(told, told.contains("MAIL FROM:<maps@localhost>\nRCPT TO:<friend@localhost>\nRCPT TO:<bob@localhost>\n"));
      assertTrue(told, told.contains("Subject: Points\n") && told.contains("<p>Ann (ann@localhost) sends you this map:</p>"));
      assertTrue(told, told.contains("<p>Look here</p>") && told.contains("<a href=\"http://localhost/kms/\">Our maps</a>"));
      // the map itself, the picture the mail's text shows: the west symbol where the navigator shows it
      String image = told.substring(told.indexOf("Content-ID: 23abc@pc27\n\n") + 24);
      image = image.substring(0, image.indexOf("\n--")).replace("\n", "");
      assertTrue(MapTest.red(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image))), 167, 100) > 10);
    }
  }

  /** The number of features selected, as the navigator's selection page counts them. */
  private static String selected(WebApp.Answer page) throws Exception {
    return WebApp.get(WebApp.link(page, "Update")).body.replaceAll("(?s).*<span id=\"records\">(\\d+)</span>.*", "$1");
  }

  @Test
  public void theSelectToolsRedrawTheMapWithTheSelectionWhichTheSelectionPageCountsAndUnselectAllClears() throws Exception {
    String[] tools = {"browse.SelectByPoint", "browse.SelectByRectangle", "browse.SelectByRadius", "browse.SelectByPolygon", "browse.UnselectAll",
        "sigma.Sigma"};
    String[] properties = new String[tools.length * 2 + 2];
    for (int i = 0; i < tools.length; i++) {
      properties[2 * i] = TOOL + tools[i] + "MapToolInfo.use";
      properties[2 * i + 1] = "true";
    }
    properties[tools.length * 2] = "title";
    properties[tools.length * 2 + 1] = "navselect";
    // the project's points drawn in blue, so that the selection's red shows where it lies
    Project.keyFor("navselect", "viewer", properties);
    Path wor = Paths.get("target/kms-data/workspaces/navselect/navselect.wor");
    Files.write(wor, new String(Files.readAllBytes(wor), StandardCharsets.ISO_8859_1).replace("Symbol (35,16711680,12)", "Symbol (35,255,12)")
        .getBytes(StandardCharsets.ISO_8859_1));
    WebApp.Answer page = Project.navigator("navselect");
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));

    WebApp.submit(page, "map.tools.browse.SelectByPointTool.do", "x", "433", "y", "100");
    assertTrue(MapTest.red(MapTest.map(page), 433, 100) > 3);
    assertEquals(0, MapTest.red(MapTest.map(page), 167, 100));
    WebApp.submit(page, "map.tools.browse.SelectByRectangleTool.do", "initialX", "100", "initialY", "50", "lastX", "250", "lastY", "150");
    assertTrue(MapTest.red(MapTest.map(page), 167, 100) > 3);
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));
    String script = WebApp.submit(page, "map.tools.browse.SelectByRadiusTool.do", "initialX", "433", "initialY", "100", "endX", "453",
        "endY", "100").body;
    // a script that runs: its braces balance
    assertEquals(script, script.replaceAll("[^{]", "").length(), script.replaceAll("[^}]", "").length());
    assertTrue(MapTest.red(MapTest.map(page), 433, 100) > 3);
    assertEquals(0, MapTest.red(MapTest.map(page), 167, 100));
    WebApp.submit(page, "map.tools.browse.SelectByPolygonTool.do", "points", "130,60,200,60,200,140,130,140");
    assertTrue(MapTest.red(MapTest.map(page), 167, 100) > 3);
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));
    assertEquals("1", selected(page));

    WebApp.get(WebApp.link(page, "Unselect all"));
    assertEquals(0, MapTest.red(MapTest.map(page), 167, 100));
    assertTrue(WebApp.get(WebApp.link(page, "Update")).body.contains("no selection"));
  }

  @Test
  public void theRadiusSelectsALineStoredAsGmlThatLiesWhollyInsideItsCircle() throws Exception {
    // a road of GML text (map.dp.dbgml) 13 pixels long, centred where the east point lies in the other projects (433, 100)
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "CREATE TABLE NAVROADS (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), GEOM VARCHAR(1000), XMIN DOUBLE, YMIN DOUBLE,"
          + " XMAX DOUBLE, YMAX DOUBLE)");
      WebApp.update(db, "INSERT INTO NAVROADS VALUES (?, ?, ?, ?, ?, ?, ?)", 1, "short", "<MultiLineString><lineStringMember><LineString>"
          + "<X>0.19</X><Y>0.15</Y><X>0.21</X><Y>0.15</Y></LineString></lineStringMember></MultiLineString>", 0.19, 0.15, 0.21, 0.15);
    }
    Project.keyFor("navroads", "viewer", TOOL + "browse.SelectByRadiusMapToolInfo.use", "true", "title", "navroads");
    Path dir = Paths.get("target/kms-data/workspaces/navroads");
    String url = "jdbc:hsqldb:file:" + System.getProperty("kms.db");
    Files.write(dir.resolve("roads.TAB"), ("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  Type ODBC\n"
        + "  Fields 2\n    ID Integer ;\n    NAME Char (30) ;\nbegin_metadata\n"
        + "\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.dp.dbgml.DBGMLJDBCTabLoader\"\n\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\n"
        + "\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\n\"\\KOREM\\JDBC\\Table\" = \"NAVROADS\"\n\"\\KOREM\\JDBC\\User\" = \"SA\"\n"
        + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\n\"\\KOREM\\JDBC\\Password\" = \"\"\n\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\n"
        + "\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 0\"\n\"\\KOREM\\JDBC\\Query\" = \"SELECT * FROM NAVROADS\"\n"
        + "\"\\KOREM\\JDBC\\SpatialColumn\" = \"GEOM\"\n\"\\KOREM\\JDBC\\DBGML\\XMinColumn\" = \"XMIN\"\n"
        + "\"\\KOREM\\JDBC\\DBGML\\YMinColumn\" = \"YMIN\"\n\"\\KOREM\\JDBC\\DBGML\\XMaxColumn\" = \"XMAX\"\n"
        + "\"\\KOREM\\JDBC\\DBGML\\YMaxColumn\" = \"YMAX\"\nend_metadata\n").getBytes(StandardCharsets.ISO_8859_1));
    Path wor = dir.resolve("navroads.wor");
    Files.write(wor, new String(Files.readAllBytes(wor), StandardCharsets.ISO_8859_1).replace("points", "roads").getBytes(StandardCharsets.ISO_8859_1));
    WebApp.Answer page = Project.navigator("navroads");
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));
    // a circle of 20 pixels around it, whose border the road doesn't reach: the road is drawn as selected
    WebApp.submit(page, "map.tools.browse.SelectByRadiusTool.do", "initialX", "433", "initialY", "100", "endX", "453", "endY", "100");
    assertTrue(MapTest.red(MapTest.map(page), 433, 100) > 3);
  }

  @Test
  public void aTableAddedThroughTheFileDialogIsDrawnAsALayer() throws Exception {
    // a table of the project's folder that its map doesn't show: a point 100 pixels below the centre of the map's 600 by 400 pixels
    Project.keyFor("navaddtable", "tabler", "title", "navaddtable", TOOL + "browse.AddLayerMapToolInfo.use", "true");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "CREATE TABLE NAVMORE (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
      WebApp.update(db, "INSERT INTO NAVMORE VALUES (?, ?, ?, ?)", 1, "south", 0, -0.15);
      WebApp.update(db, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG SELECT SPATIALTYPE, ?, OWNERNAME, SPATIALCOLUMN, DB_X_LL, DB_Y_LL, DB_X_UR,"
          + " DB_Y_UR, COORDINATESYSTEM, SYMBOL, XCOLUMNNAME, YCOLUMNNAME, RENDITIONTYPE, RENDITIONCOLUMN FROM MAPINFO.MAPINFO_MAPCATALOG"
          + " WHERE TABLENAME = ?", "NAVMORE", "NAVPOINTS");
    }
    Path dir = Paths.get("target/kms-data/workspaces/navaddtable");
    Files.write(dir.resolve("more.TAB"), new String(Files.readAllBytes(dir.resolve("points.TAB")), StandardCharsets.ISO_8859_1)
        .replace("NAVPOINTS", "NAVMORE").getBytes(StandardCharsets.ISO_8859_1));
    WebApp.addUser("tabler", "secret", "KnownUser", "SystemAdministrator");
    WebApp.login("tabler", "secret");
    WebApp.Answer page = WebApp.navigator("navaddtable");
    assertEquals(0, MapTest.red(MapTest.map(page), 300, 300));
    // Add layer, add a table: the file dialog, the project's folder, the table's name, OK, then Continue
    WebApp.Answer dialog = WebApp.follow(WebApp.get(WebApp.link(WebApp.get(WebApp.link(page, "Add layer")), "add a table")));
    dialog = WebApp.follow(WebApp.get(WebApp.link(dialog, "navaddtable/")));
    WebApp.Answer exit = WebApp.follow(WebApp.submitAsShown(dialog, "servlets.ui.fd.struts.Accept.do", "nodes", "more.TAB"));
    String key = page.body.replaceAll("(?s).*<img id=\"map\"[^>]*mapInstanceKey=(\\d+).*", "$1");
    WebApp.Answer added = WebApp.follow(WebApp.submit(exit, "ui/base/pub/addlayer/AddTable.do?mapInstanceKey=" + key));
    // the dialog's end: the table added to the map's, made a layer
    WebApp.Answer done = WebApp.submitAsShown(added, "map.tools.addlayer.AddLayer.do");
    assertTrue(done.body, done.body.contains("id=\"done\""));
    assertTrue(MapTest.red(MapTest.map(page), 300, 300) > 10);
    // a table of another folder under the name of the map's own: added beside it as points1, offered to become a layer
    Files.createDirectories(dir.resolve("other"));
    Files.copy(dir.resolve("more.TAB"), dir.resolve("other/points.TAB"));
    dialog = WebApp.follow(WebApp.get(WebApp.link(WebApp.get(WebApp.link(page, "Add layer")), "add a table")));
    dialog = WebApp.follow(WebApp.get(WebApp.link(dialog, "other/")));
    exit = WebApp.follow(WebApp.submitAsShown(dialog, "servlets.ui.fd.struts.Accept.do", "nodes", "points.TAB"));
    added = WebApp.follow(WebApp.submit(exit, "ui/base/pub/addlayer/AddTable.do?mapInstanceKey=" + key));
    assertTrue(added.body, added.body.contains("value=\"points1\""));
  }
}
