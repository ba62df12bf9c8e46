/*
 * Drives the project console as a logged-in author would: each test requests pages or posts forms
 * over HTTP through WebApp, follows the redirect the server answers with, and checks the body, the
 * status, database rows or files under target/kms-data. The class setup runs once, so the session
 * and the project "console" are shared by every test. Tests that need a fresh project ("plain",
 * "bare", "cosmetic") set it up under the same author. page and design require a 200 answer, and
 * links turns a page's hrefs into context-relative paths. The desktop tests log out and log in
 * again through the login form.
 */
package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.map.server.MapStore;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

/** The project console as the project's author reaches it: the menu, the project's pages and their forms. */
public class ConsoleTest {
  /**
   * The project's key in the encoded form that the console's URLs carry, both as workspaceKey and
   * as the last segment of servlet paths.
   */
  private static final String KEY = StringUtil.encode("console");

  /**
   * Sets up the project, registers its author with the Author role and logs in once, so each later
   * request in the class runs in the author's session unless a test logs out.
   */
  @BeforeClass
  public static void project() throws Exception {
    Project.create("console", "dan");
    WebApp.addUser("dan", "secret", "Author");
    WebApp.login("dan", "secret");
  }

  /**
   * Only a 200 passes, so a redirect or an error status fails here, with the path and the whole
   * answer in the message.
   */
  private static WebApp.Answer page(String path) throws Exception {
    WebApp.Answer page = WebApp.get(path);
    assertEquals(path + "\n" + page, 200, page.status);
    return page;
  }

  /** The Design page of the project whose encoded key is given, as its author reaches it: the menu's Projects, All projects, the project's page. */
  private static WebApp.Answer design(String key) throws Exception {
    // The project's entry is picked out by its id attribute, id="<key>", before the Project and
    // Design links are taken.
    WebApp.Answer design = WebApp.project("id=\"" + key + "\"", "Project", "Design");
    assertEquals(design.toString(), 200, design.status);
    return design;
  }

  /** The links of a page, relative to the context, that lead to the given project. */
  private static List<String> links(String body, String key) {
    // Each href is kept only if it contains the given text anywhere, in its path or its query.
    List<String> links = new ArrayList<String>();
    Matcher href = Pattern.compile("href=\"([^\"]*)\"").matcher(body);
    while (href.find()) {
      // Attribute values are HTML-escaped, so &amp; is turned back into & before the path is
      // requested. For example, /kms/ui/a.jsp?workspaceKey=K&amp;x=1 becomes
      // ui/a.jsp?workspaceKey=K&x=1.
      String link = href.group(1).replace("&amp;", "&");
      if (link.contains(key)) {
        links.add(link.substring(link.indexOf("/kms/") + "/kms/".length()));
      }
    }
    return links;
  }

  @Test
  public void theMenuAndTheProjectsPagesLeadToEachPageOfTheProject() throws Exception {
    // The menu, opened with the project selected, must already link the send-to-friend tool's
    // page. The four project pages then add their own links, and a link found twice is requested
    // twice.
    List<String> links = links(page("menu.struts.Menu.do?workspaceKey=" + KEY).body, KEY);
    assertTrue(links.toString(), links.contains("ui/base/edit/design/tools/sendtofriend/SendToFriendService.jsp?workspaceKey=" + KEY));
    links.addAll(links(page("ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + KEY).body, KEY));
    links.addAll(links(page("ui/base/edit/access/AccessService.jsp?workspaceKey=" + KEY).body, KEY));
    links.addAll(links(page("ui/base/edit/design/DesignService.jsp?workspaceKey=" + KEY).body, KEY));
    links.addAll(links(page("ui/base/pub/edit/content/LayersService.jsp?workspaceKey=" + KEY).body, KEY));
    // the tools' page that no tool names as its customizer
    links.add("ui/base/edit/design/tools/nav/NavigationToolsService.jsp?workspaceKey=" + KEY);
    // A redirect is followed one step only, and its target must answer 200. A link that errors
    // fails the test with the link named.
    for (String link : links) {
      WebApp.Answer page = WebApp.get(link);
      if (page.location != null) {
        page = WebApp.get(WebApp.path(page.location));
      }
      assertEquals(link + "\n" + page, 200, page.status);
    }
    // The info page of layer 1 lists the NAME column of the layer's table.
    assertTrue(page("ui/base/pub/edit/content/LayersInfosService.jsp?workspaceKey=" + KEY + "&layerID=1").body.contains("<td>NAME</td>"));
  }

  @Test
  public void theAuthorChangesTheTitleAndGrantsRights() throws Exception {
    // Success is a redirect to the metadata page carrying error=ok. The new title then shows as
    // the title field's value.
    WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateProjectMetadata/" + KEY, "title", "Console map", "description", "Two towns");
    assertTrue(saved.location, saved.location.endsWith("/ui/base/edit/MetadataService.jsp?workspaceKey=" + KEY + "&error=ok"));
    assertTrue(page(WebApp.path(saved.location)).body.contains("value=\"Console map\""));

    // The access page lists the new principal with the view right. That principal's edit page has
    // view checked and owner present but not checked.
    WebApp.Answer granted = WebApp.post("servlet/Edit/AddAccess/" + KEY, "principals", "eve", "permissions", "view");
    String page = page(WebApp.path(granted.location)).body;
    assertTrue(page, page.contains(">eve</a></td>\n<td>view</td>"));
    page = page("ui/base/edit/access/EditAccessService.jsp?workspaceKey=" + KEY + "&principal=eve").body;
    assertTrue(page, page.contains("value=\"view\" checked>") && page.contains("value=\"owner\">"));
  }

  @Test
  public void theTablesPageShowsATablesMetadataAndPutsASharedTableInItsPlace() throws Exception {
    String tables = page("ui/base/edit/content/TablesService.jsp?workspaceKey=" + KEY).body;
    // The table's links are in page order: its metadata, its table shown alone on a map, and its
    // page for using a shared table.
    List<String> links = links(tables, "params=");
    // The table's path is URL-encoded in params, with the space as + and / as %2F.
    assertTrue(tables, links.get(0).startsWith("map.edit.struts.TableMetadata.do?params=Projects+Files%2Fconsole%2Fcities.TAB"));
    assertTrue(page(links.get(0)).body.contains("<td>\\KOREM\\JDBC\\Table</td><td>AUTHOR_CITIES</td>"));
    // the table shown on a map of its own, its image drawn
    assertTrue(links.toString(), links.get(1).startsWith("servlet/Edit/ShowTable?params="));
    // If no img with id map is found, replaceAll leaves the whole body unchanged, and the fetch
    // below then fails.
    String map = page(links.get(1)).body.replaceAll("(?s).*<img id=\"map\" src=\"/kms/([^\"]*)\".*", "$1");
    assertTrue(map, WebApp.get(map).contentType.startsWith("image/"));

    // A copy of the project's table is placed at the workspaces root and registered as shared,
    // with a use right for the author. The canonical path is used in the database and in the form
    // alike, so the strings compare equal.
    File shared = new File("target/kms-data/workspaces/towns.TAB").getCanonicalFile();
    Files.copy(new File("target/kms-data/workspaces/console/cities.TAB").toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", shared.getPath());
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", shared.getPath(), "dan", "use");
    }
    // The shared-table page offers the shared path in place of the table named cities.
    WebApp.Answer use = page(links.get(2));
    assertTrue(use.body, use.body.contains("name=\"name\" value=\"cities\""));
    assertTrue(use.body, use.body.contains("value=\"" + shared.getPath() + "\""));
    WebApp.Answer used = WebApp.submit(use, "servlet/Edit/SetUseSharedTable/" + KEY, "pathname", shared.getPath());
    // After the swap, the tables page names towns.TAB directly under Projects Files.
    assertTrue(used.toString(), used.location.endsWith("/ui/base/edit/content/TablesService.jsp?workspaceKey=" + KEY + "&error=ok"));
    tables = page(WebApp.path(used.location)).body;
    assertTrue(tables, tables.contains("params=Projects+Files%2Ftowns.TAB"));
  }

  @Test
  public void aTableWithoutAStyleIsShownWithTheEnginesDefaultSymbol() throws Exception {
    Project.create("plain", "dan");
    try (Connection db = WebApp.database()) {
      // The new table holds two towns, at (12, 21) and (8, 19), the same points checked below.
      db.createStatement().execute("CREATE TABLE PLAIN_TOWNS (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
      WebApp.update(db, "INSERT INTO PLAIN_TOWNS VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "East", 12.0, 21.0, 2, "West", 8.0, 19.0);
    }
    // its table named in no map catalog: the layer has no style of its own
    Path tab = new File("target/kms-data/workspaces/plain/cities.TAB").toPath();
    // The TAB file is read and written as ISO-8859-1, so each byte maps to one char. Every byte
    // except the replaced table name therefore comes back unchanged.
    Files.write(tab, new String(Files.readAllBytes(tab), StandardCharsets.ISO_8859_1).replace("AUTHOR_CITIES", "PLAIN_TOWNS")
        .getBytes(StandardCharsets.ISO_8859_1));
    String key = StringUtil.encode("plain");
    List<String> links = links(page("ui/base/edit/content/TablesService.jsp?workspaceKey=" + key).body, "params=");
    String map = page(links.get(1)).body.replaceAll("(?s).*<img id=\"map\" src=\"/kms/([^\"]*)\".*", "$1");
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(WebApp.get(map).bytes));
    // The map instance key is cut from the image URL. The server's map object is then looked up in
    // the same JVM, to convert the towns' coordinates to the image's pixels.
    MapJ mapJ = MapStore.getMapWrapper(map.replaceAll(".*mapInstanceKey=(\\d+).*", "$1")).getMapJ();
    for (DoublePoint town : new DoublePoint[] {new DoublePoint(12, 21), new DoublePoint(8, 19)}) {
      DoublePoint p = mapJ.transformNumericToScreen(town);
      // Pure-black pixels are counted, with alpha masked off, in a 16 by 16 window clipped to the
      // image. A town at pixel (300.0, 200.0) is searched over x 292 to 307 and y 192 to 207, and
      // needs more than three.
      int black = 0;
      for (int x = Math.max(0, (int) p.x - 8); x < Math.min(image.getWidth(), p.x + 8); x++) {
        for (int y = Math.max(0, (int) p.y - 8); y < Math.min(image.getHeight(), p.y + 8); y++) {
          black += (image.getRGB(x, y) & 0xFFFFFF) == 0 ? 1 : 0;
        }
      }
      assertTrue(town + " " + p + ": " + black, black > 3);
    }
  }

  @Test
  public void aToolsSettingsAreSavedFromItsPage() throws Exception {
    // the Tools page's customize link of the tool
    WebApp.Answer form = page(WebApp.link(page(WebApp.link(design(KEY), "Tools")),
        "name=\"tool.com.obbelio.map.tools.sendtofriend.client.SendToFriendMapToolInfo.use\"", "customize"));
    // The tool's flag is named use joined directly to the tool's class name. The saved page must
    // show the tool as used and keep the web name.
    WebApp.Answer saved = WebApp.submitAsShown(form, "servlet/Edit/UpdateSendToFriend/" + KEY, "mailhost", "localhost", "www", "",
        "webname", "Towns", "mailreply", "dan@localhost", "usecom.obbelio.map.tools.sendtofriend.client.SendToFriendMapToolInfo", "true");
    String page = page(WebApp.path(saved.location)).body;
    assertTrue(page, page.contains("used: true") && page.contains("name=\"webname\" value=\"Towns\""));

    // This tool's settings are posted straight to its servlet, naming its customizer class. The
    // settings page then has cities selected and NAME as the text field.
    saved = WebApp.post("servlet/Edit/UpdateHotLinkToolTip/" + KEY, "customizer", "com.obbelio.map.tools.hotlink.HotLinkMapToolCustomizer",
        "tableSelect", "cities", "textField", "true", "textFieldSelect", "NAME", "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo", "true");
    page = page(WebApp.path(saved.location)).body;
    assertTrue(page, page.contains("used: true") && page.contains("<option selected>cities</option>"));
    assertTrue(page, page.contains("name=\"textFieldSelect\" value=\"NAME\""));
  }

  @Test
  public void theToolsDesignIsSavedWithoutATransparencyAndTheLastPropertyIsRemoved() throws Exception {
    // Only the key and the layout type are posted, with no transparency and no tool flags, and the
    // save still ends with error=ok.
    WebApp.Answer saved = WebApp.post("map.edit.design.struts.SaveToolsDesign.do", "workspaceKey", KEY, "type", "classic");
    assertTrue(saved.location, saved.location.endsWith("initToolsDesign.do?workspaceKey=" + KEY + "&error=ok"));

    // The new project gets exactly one property row, contact, which the Map properties page shows
    // as a filled field.
    Project.create("bare", "dan");
    String bare = StringUtil.encode("bare");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "bare", "contact", "dan@localhost");
    }
    WebApp.Answer properties = page(WebApp.link(design(bare), "Map properties"));
    String page = properties.body;
    assertTrue(page, page.contains("name=\"workspaceProperties.contact\" value=\"dan@localhost\""));
    // each of the page's fields emptied: the project keeps none of its properties
    List<String> form = new ArrayList<String>();
    // Each workspaceProperties field is posted as a name followed by an empty value, the pairs the
    // form helpers take.
    Matcher field = Pattern.compile("name=\"(workspaceProperties\\.[^\"]*)\" value=").matcher(page);
    while (field.find()) {
      form.add(field.group(1));
      form.add("");
    }
    WebApp.Answer removed = WebApp.submitAsShown(properties, "servlet/Edit/UpdateWorkspaceProperties/" + bare, form.toArray(new String[0]));
    assertTrue(removed.location, removed.location.contains("error=ok"));
    // The contact row is gone after the post, so emptying the project's last property removes it
    // rather than storing an empty value.
    try (Connection db = WebApp.database();
        PreparedStatement st = db.prepareStatement("SELECT * FROM pnsProjectsProperties WHERE workspaceKey = ? AND propertyName = ?")) {
      st.setString(1, "bare");
      st.setString(2, "contact");
      assertFalse(st.executeQuery().next());
    }
  }

  @Test
  public void theAuthorSeesTheSessionsSavedOnTheProjectAndOpensOne() throws Exception {
    String nav = page("map.navigator.wsnav.WSNav.do?workspaceKey=" + KEY + "&width=600&height=400").body;
    // The key runs from after the first mapInstanceKey=, whose length is 15, up to the next
    // whitespace.
    String map = nav.substring(nav.indexOf("mapInstanceKey=") + 15).split("\\s")[0];
    // Saving a session on that map instance makes it show on the project's sessions page, with its
    // name and description in adjacent cells.
    WebApp.post("map.session.ui.SaveSessionInfo.do", "mapInstanceKey", map, "name", "North view", "description", "Seen from the north");
    String sessions = page("ui/base/author/session/SessionInfoService.jsp?workspaceKey=" + KEY).body;
    assertTrue(sessions, sessions.contains(">North view</a></td>\n<td>Seen from the north</td>"));
    // The first link with sessionId= opens the saved session, which is headed by its name and
    // links a map.do view.
    String session = page(links(sessions, "sessionId=").get(0)).body;
    assertTrue(session, session.contains("<h1>North view</h1>") && session.contains("map.do?mapInstanceKey="));
  }

  @Test
  public void theEvaluatorWarnsOfTheErrorsMetWhileParsingTheProject() throws Exception {
    Project.create("cosmetic", "dan");
    // Two lines are appended, CRLF-ended, to the project's workspace file. The evaluator then
    // reports one CosmeticLayerParserException.
    Files.write(new File("target/kms-data/workspaces/cosmetic/cosmetic.wor").toPath(), "Set Map Layer 0\r\n  Display Graphic\r\n".getBytes(),
        StandardOpenOption.APPEND);
    String page = page("servlet/eval.server./MapRenderingTimeLogger?workspace=" + StringUtil.encode("cosmetic")).body;
    assertTrue(page, page.contains("CosmeticLayerParserException: 1 "));
  }

  /** The page that the desktop publisher's call on the workspace towns.wor, with the parameters more, leads to through the login page. */
  private static WebApp.Answer desktop(String more) throws Exception {
    // After logging out, the publisher call is followed to the login form. That form is submitted
    // to j_security_check, and its answer is followed again. more is appended raw to the query, so
    // it must start with &.
    WebApp.logout();
    WebApp.Answer login = WebApp.follow(WebApp.get("servlet/com.obbelio.map.publisher.server.PublisherServlet?username=dan&password=secret"
        + "&workspace=towns.wor" + more));
    return WebApp.follow(WebApp.submit(login, "j_security_check", "j_username", "dan", "j_password", "secret"));
  }

  @Test
  public void thePublisherOpensOnTheDesktopsWorkspaceAndEndsOnTheProject() throws Exception {
    // the desktop's call asks for the login, then opens the publisher on its workspace
    WebApp.Answer publisher = desktop("");
    // The applet parameters carry the desktop's workspace path and the steps. Without update=true
    // there is no workspaceUpdated parameter.
    assertTrue(publisher.body, publisher.body.contains("<param name=\"workspacePath\" value=\"towns.wor\">"));
    assertFalse(publisher.body, publisher.body.contains("workspaceUpdated"));
    assertTrue(publisher.body, publisher.body.contains("<param name=\"steps\" value=\"103.104.105\">"));

    // Setting the title ends the publishing. The page's first link to the project redirects to the
    // frameset, and the project tree shows the new title.
    String end = page("servlet/publisher.server./SetWorkspaceTitle?workspaceKey=" + KEY + "&title=Published+towns").body;
    String frames = WebApp.get(links(end, KEY).get(0)).location;
    assertTrue(frames, frames.contains("/index.jsp?pnsMain="));
    String tree = page("ui/base/pub/pnstree/Tree.jsp?workspaceKey=" + KEY).body;
    assertTrue(tree, tree.contains(">Published towns</a>"));
  }

  @Test
  public void theDesktopsCallWithoutAWorkspaceIsRefused() throws Exception {
    WebApp.logout();
    WebApp.Answer login = WebApp.follow(WebApp.get("servlet/com.obbelio.map.publisher.server.PublisherServlet?username=dan&password=secret"));
    WebApp.Answer answer = WebApp.follow(WebApp.submit(login, "j_security_check", "j_username", "dan", "j_password", "secret"));
    // Without a workspace, the answer after login names the missing parameter and holds no applet.
    assertTrue(answer.toString(), answer.body.contains("Missing parameter..."));
    assertFalse(answer.body, answer.body.contains("<applet"));
  }

  @Test
  public void theDesktopsUpdateOpensThePublisherOnTheProjectChosen() throws Exception {
    // the desktop's call to update asks for the login, then for the project, among those its author may update
    WebApp.Answer choice = desktop("&update=true");
    // The choice form offers this project under workspaceUpdated. Submitting it passes both the
    // path and the chosen key to the applet.
    assertTrue(choice.body, choice.body.contains("name=\"workspaceUpdated\" value=\"" + KEY + "\">"));
    WebApp.Answer publisher = WebApp.submitAsShown(choice, "map.publisher.ProPublish.do", "workspaceUpdated", KEY);
    assertTrue(publisher.body, publisher.body.contains("<param name=\"workspacePath\" value=\"towns.wor\">"));
    assertTrue(publisher.body, publisher.body.contains("<param name=\"workspaceUpdated\" value=\"" + KEY + "\">"));
    // the applet's first call compares the desktop's tables with the project's
    String info = page("servlet/publisher.server./WorkspaceUpdateInfo?workspaceKey=" + KEY).body;
    // The update info lists the project's table as old.table0, identified as cities, with a file
    // entry.
    assertTrue(info, info.contains("old.table0.identifier=cities") && info.contains("old.table0.file0.name="));
  }
}
