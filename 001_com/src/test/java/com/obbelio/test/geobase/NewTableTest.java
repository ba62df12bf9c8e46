/*
 * Drives the geobase's table wizard over HTTP, as the helpers chain its steps. The connection post
 * (ManConnection) comes first, then the table and name step (NewTable), then the key and column
 * choice (TableProperties), an optional rendition or extra-properties step, and last CoordSys,
 * which writes the .TAB into the project folder. Every step relies on what the earlier posts left
 * in the session, so the posts must go in this order. Most tests then read the written .TAB as
 * ISO-8859-1 and look for its quoted key and value lines; others draw it through the WMS, list it
 * as KML, or download it.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.obbelio.test.admin.AdminJobsTest;
import com.obbelio.test.nav.MapTest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;

/**
 * Creating a table of the geobase from a database table (map.geobase.ManConnection, NewTable,
 * TableProperties, CoordSys): its .TAB, written in the chosen folder, points at the table by its
 * X, Y columns.
 */
public class NewTableTest {
  /**
   * JUnit runs this after every test, whether it passed or failed.
   */
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  /** The wizard up to the table's name, in the project's folder, for a user of this role. */
  private static WebApp.Answer start(String login, String role, String name) throws Exception {
    // Uses the XY access type on the shared table Data.TABLE.
    return start(login, role, name, "jdbcXY", Data.TABLE);
  }

  /**
   * Posts the connection and table steps straight to their actions without fetching the pages
   * first. It returns the NewTable answer, which is either a redirect to the next step or the same
   * page with an error message.
   */
  private static WebApp.Answer start(String login, String role, String name, String accessType, String table) throws Exception {
    String url = ConnectionTest.url();
    Data.login(login, role);
    ConnectionTest.url();
    // Connects to the HSQLDB test database as SA with an empty password, at the URL read before
    // login.
    WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", url, "user", "SA", "password", "");
    return WebApp.post("map.geobase.NewTable.do", "dbAccessType", accessType, "dbTableNameList", table,
        "query", "SELECT * FROM " + table, "newMapInfoFileName", name);
  }

  @Test
  public void createsAnXyTableInAFolder() throws Exception {
    // an administrator who authors (the wizard's pages are the author's)
    WebApp.Answer page = connectionStep("gbwizard");
    // The page reached from the folder's Add links is the connection step, whose form posts to
    // ManConnection.
    assertTrue(page.body, page.body.contains("/map.geobase.ManConnection.do\">"));
    page = WebApp.submit(page, "map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", Data.url(), "user", "SA", "password", "");
    // Once connected, the page offers the database's tables and the jdbcXY access type.
    assertTrue(page.body, page.body.contains("<option>" + Data.TABLE + "</option>"));
    assertTrue(page.body, page.body.contains("<option value=\"jdbcXY\">"));
    WebApp.Answer answer = WebApp.submit(page, "map.geobase.NewTable.do", "dbAccessType", "jdbcXY", "dbTableNameList", Data.TABLE,
        "query", "SELECT * FROM " + Data.TABLE, "newMapInfoFileName", "newtowns");
    // The wizard moves from step to step by redirects, so each answer's Location is fetched to get
    // the next step's page.
    page = WebApp.get(WebApp.path(answer.location));
    assertTrue(page.body, page.body.contains("<option>X</option>"));
    answer = WebApp.submit(page, "map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "X", "ycolumn", "Y");
    page = WebApp.get(WebApp.path(answer.location));
    // The option value "1, 104" is written unchanged into the .TAB as "Earth Projection 1, 104"
    // (see the CoordSys check below).
    assertTrue(page.body, page.body.contains("<option value=\"1, 104\">"));
    String created = WebApp.submit(page, "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    assertTrue(created, created.contains("Table created: newtowns.TAB"));
    // In these Java literals, "\\KOREM" stands for a single backslash, so each check matches a
    // line such as "\KOREM\JDBC\XY\XColumn" = "X".
    String tab = new String(Files.readAllBytes(new File(Data.project(), "newtowns.TAB").toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\IdColumns\" = \"ID\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\""));
  }

  @Test
  public void refusesATakenNameOrAFolderOfAnotherOwner() throws Exception {
    // Data.TABLE already has a .TAB in the project (the metadata tests read it), so the table step
    // refuses that name at once.
    WebApp.Answer answer = start("gbadmin", "SystemAdministrator", Data.TABLE);
    assertTrue(answer.body, answer.body.contains("A table of this name already exists."));
    // A KnownUser gets through every step. CoordSys then answers with a redirect carrying
    // error=ownerFolder, and no file is written.
    answer = start("gbuser", "KnownUser", "othertowns");
    WebApp.post("map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "X", "ycolumn", "Y");
    String page = Data.post("map.geobase.CoordSys.do", "projectionTypes", "1, 104");
    assertTrue(page, page.startsWith("Location: ") && page.contains("error=ownerFolder"));
    assertTrue(!new File(Data.project(), "othertowns.TAB").exists());
  }

  @Test
  public void createsATableWhoseGeometriesAreGmlTextThatAMapThenDraws() throws Exception {
    // Creates a second database table whose GEOM column holds a GML point at (10, 20), with
    // bounding-box columns that repeat that point. A row in pnsProjectsAcl lets anonymous view the
    // gmldemo project, which the unauthenticated WMS request below draws.
    try (Connection db = Data.db(); Statement st = db.createStatement()) {
      st.execute("CREATE TABLE GBSHAPES (ID INT PRIMARY KEY, NAME VARCHAR(30), GEOM VARCHAR(1000),"
          + " XMIN DOUBLE, YMIN DOUBLE, XMAX DOUBLE, YMAX DOUBLE)");
      WebApp.update(db, "INSERT INTO GBSHAPES VALUES (?, ?, ?, ?, ?, ?, ?)", 1, "North", "<Point><X>10</X><Y>20</Y></Point>", 10, 20, 10, 20);
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "gmldemo", "anonymous", "view");
    }
    // The dbgml access type on GBSHAPES. A 302 here and after TableProperties means the step was
    // accepted and the wizard moved on.
    WebApp.Answer answer = start("gbadmin", "SystemAdministrator", "shapes", "dbgml", "GBSHAPES");
    assertTrue(answer.toString(), answer.status == 302);
    answer = WebApp.post("map.geobase.TableProperties.do", "ids", "ID", "spatial", "GEOM");
    assertTrue(answer.toString(), answer.status == 302);
    // Only for dbgml, an extra step asks which columns hold the bounding box. The answer must name
    // all four before CoordSys is posted.
    answer = WebApp.get("map.geobase.CheckForExtraProperties.do");
    assertTrue(answer.body, answer.body.contains("Bounding box columns of GBSHAPES"));
    answer = WebApp.post("map.dp.dbgml.DBGMLExtraTableProperties.do", "xmin", "XMIN", "ymin", "YMIN", "xmax", "XMAX", "ymax", "YMAX");
    assertTrue(answer.body, answer.body.contains("Bounding box columns: XMIN, YMIN, XMAX, YMAX"));
    String page = Data.post("map.geobase.CoordSys.do", "projectionTypes", "1, 104");
    assertTrue(page, page.contains("Table created: shapes.TAB"));
    String tab = new String(Files.readAllBytes(new File(Data.project(), "shapes.TAB").toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.dp.dbgml.DBGMLJDBCTabLoader\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\DBGML\\XMinColumn\" = \"XMIN\""));

    // a project whose map shows the new table, served by the WMS
    mapOf("gmldemo", "shapes", "Set Map\r\n  Layer 1\r\n    Display Global\r\n    Global Symbol (35,16711680,12)\r\n");
    // the town at (10, 20) at (15, 40), left of the licence marks
    BufferedImage image = WmsOutTest.getMap("676d6c64656d6f", "8.5,16,20.5,24", 120, 80);
    // The layer's symbol colour 16711680 is 0xFF0000, so a drawn point raises the red channel at
    // that pixel.
    assertTrue(MapTest.red(image, 15, 40) > 10);
  }

  @Test
  public void editsTheDefinitionOfAnExistingTable() throws Exception {
    // The project folder is kept here because the rewritten .TAB is read from it at the end.
    File folder = Data.project();
    start("gbadmin", "SystemAdministrator", "edited");
    WebApp.post("map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "X", "ycolumn", "Y");
    Data.post("map.geobase.CoordSys.do", "projectionTypes", "1, 104");
    // the folder page's "edit" link
    WebApp.Answer answer = WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/edited.TAB\"", "edit"));
    answer = WebApp.get(WebApp.path(answer.location));
    assertTrue(answer.body, answer.body.contains("Table edited: jdbcXY"));
    assertTrue(answer.body, answer.body.contains("name=\"xcolumn\" value=\"X\""));
    // a folder is no table: back on the folder's page, which tells it
    String notTable = Data.location("map.geobase.struts.EditTableDispatcher.do?root=Projects+Files&folder=&params=" + Data.PROJECT);
    assertTrue(notTable, WebApp.get(WebApp.path(notTable)).body.contains("It is not a table."));
    // Swaps the X and Y columns and then chooses "1, 0". The file keeps its name, edited.TAB, and
    // its loader, while its column and coordinate-system lines change.
    answer = WebApp.submit(answer, "map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "Y", "ycolumn", "X");
    assertTrue(answer.toString(), answer.status == 302);
    String page = Data.post("map.geobase.CoordSys.do", "projectionTypes", "1, 0");
    assertTrue(page, page.contains("Table created: edited.TAB"));
    String tab = new String(Files.readAllBytes(new File(folder, "edited.TAB").toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\XY\\XColumn\" = \"Y\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 0\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\""));
  }

  /** The table wizard's connection step, from the folder page's "Add" link, for an administrator who authors. */
  private static WebApp.Answer connectionStep(String login) throws Exception {
    // Opens the folder's Add page as this user, then the "A table of a database" link, whose
    // answer is a redirect to the connection step.
    WebApp.Answer add = WebApp.get(WebApp.link(Data.folderPage(login), "Add a folder or a table"));
    return WebApp.get(WebApp.path(WebApp.get(WebApp.link(add, "A table of a database")).location));
  }

  /** The wizard's connection and table steps posted, to the table's name. */
  private static WebApp.Answer tableStep(String login, String accessType, String name) throws Exception {
    return tableStep(login, accessType, name, Data.TABLE);
  }

  private static WebApp.Answer tableStep(String login, String accessType, String name, String table) throws Exception {
    // Goes through the pages in order, as a browser would. The NewTable answer's Location leads to
    // the properties step.
    WebApp.Answer page = WebApp.submit(connectionStep(login), "map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver",
        "url", Data.url(), "user", "SA", "password", "");
    return WebApp.submit(page, "map.geobase.NewTable.do", "dbAccessType", accessType, "dbTableNameList", table,
        "query", "SELECT * FROM " + table, "newMapInfoFileName", name);
  }

  /** The .TAB of a table defined from the rendition step on (after the table step's answer), its fields NAME, keys ID, X and Y columns. */
  private static String renditionStep(WebApp.Answer table, String... rendition) throws Exception {
    // Fills the properties with key ID, field NAME and columns X and Y, posts the given rendition
    // pairs, and then requires the CoordSys step before choosing "1, 104".
    WebApp.Answer answer = WebApp.submit(WebApp.get(WebApp.path(table.location)), "map.geobase.TableProperties.do",
        "ids", "ID", "selectedFields", "NAME", "xcolumn", "X", "ycolumn", "Y");
    answer = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.DefineRendition.do", rendition);
    answer = WebApp.get(WebApp.path(answer.location));
    assertTrue(answer.body, answer.body.contains("/map.geobase.CoordSys.do\">"));
    String page = WebApp.submit(answer, "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    // Takes the file name from "Table created: " up to the next tag. If that text is missing,
    // replaceAll leaves the whole body and the file read fails.
    String name = page.replaceAll("(?s).*Table created: ([^<]*).*", "$1");
    return new String(Files.readAllBytes(new File(Data.project(), name).toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void definesATableWithoutRenditionThenOneWhoseRenditionIsAColumn() throws Exception {
    try (Connection db = Data.db(); Statement st = db.createStatement()) {
      st.execute("CREATE TABLE GBSTYLED (ID INT PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE, STYLE VARCHAR(60))");
      WebApp.update(db, "INSERT INTO GBSTYLED VALUES (?, ?, ?, ?, ?)", 1, "North", 10, 20, "Symbol (35,16711680,12)");
    }
    // definitionMode 3 with no manual definition gives a table without a rendition. Its stored
    // query lists the chosen field NAME, then the key ID, then the X and Y columns.
    String tab = renditionStep(tableStep("gbnorend", "jdbcXY", "plaintowns"), "definitionMode", "3", "manualDefinition", "");
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\Query\" = \"SELECT NAME,ID,X,Y from GBTOWNS\""));
    assertTrue(tab, !tab.contains("RenditionColumn"));
    // definitionMode 0 takes each feature's style from the STYLE column, which the .TAB records as
    // its rendition column with the mapbasic type.
    tab = renditionStep(tableStep("gbcolrend", "jdbcXY", "styledtowns", "GBSTYLED"),
        "definitionMode", "0", "renditionColumn", "STYLE", "manualDefinition", "");
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\RenditionColumn\" = \"STYLE\""));
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\RenditionType\" = \"mapbasic\""));
  }

  @Test
  public void definesTheRenditionOfTheChosenFieldsOfAnXyTableThatAMapThenDraws() throws Exception {
    WebApp.Answer answer = tableStep("gbrendition", "jdbcXY", "redtowns");
    answer = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.TableProperties.do",
        "ids", "ID", "selectedFields", "NAME", "xcolumn", "X", "ycolumn", "Y");
    answer = WebApp.get(WebApp.path(answer.location));
    assertTrue(answer.body, answer.body.contains("/map.geobase.DefineRendition.do\">"));
    // a definition that is no style: the step again, which tells it
    answer = WebApp.submit(answer, "map.geobase.DefineRendition.do", "definitionMode", "1", "manualDefinition", "nonsense");
    assertTrue(answer.body, answer.body.contains("The rendition is not valid."));
    answer = WebApp.submit(answer, "map.geobase.DefineRendition.do", "definitionMode", "1", "manualDefinition", "Symbol (35,16711680,12)");
    answer = WebApp.get(WebApp.path(answer.location));
    assertTrue(answer.body, answer.body.contains("/map.geobase.CoordSys.do\">"));
    String page = WebApp.submit(answer, "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    assertTrue(page, page.contains("Table created: redtowns.TAB"));
    // a project whose map shows the new table in its own rendition, served by the WMS
    mapOf("renddemo", "redtowns", "");
    try (Connection db = Data.db()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "renddemo", "anonymous", "view");
    }
    // 0.1 degree a pixel from (8.5, 24) at the top left: the town at (10, 20) at (15, 40), left of the licence marks
    BufferedImage image = WmsOutTest.getMap("72656e6464656d6f", "8.5,16,20.5,24", 120, 80);
    assertTrue(MapTest.red(image, 15, 40) > 10);
  }

  /** A project folder whose map shows the table the wizard made in the geobase project, with the layer settings given. */
  private static void mapOf(String name, String table, String layerSettings) throws Exception {
    // The folder is relative to the working directory. The .TAB is copied over any earlier copy,
    // and the workspace text uses CRLF line ends and Latin-1 bytes. Its map is centred on (11, 21)
    // at a 500 km zoom, and any layer settings are appended at its end.
    File project = new File("target/kms-data/workspaces/" + name);
    project.mkdirs();
    Files.copy(new File(Data.project(), table + ".TAB").toPath(), new File(project, table + ".TAB").toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.write(new File(project, name + ".WOR").toPath(), ("!Workspace\r\n!Version 450\r\n!Charset WindowsLatin1\r\n"
        + "Open Table \"" + table + "\" As " + table + " Interactive\r\nMap From " + table + "\r\n  Position (0.05,0.05) Units \"in\"\r\n"
        + "  Width 6.25 Units \"in\" Height 4.17 Units \"in\"\r\nSet Map\r\n  CoordSys Earth Projection 1, 104\r\n"
        + "  Center (11,21)\r\n  Zoom 500 Units \"km\"\r\n  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\n"
        + layerSettings).getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void createsATableWithoutGeometry() throws Exception {
    // The jdbcDesc access type goes to a properties step that already shows ID as the key.
    WebApp.Answer answer = WebApp.get(WebApp.path(tableStep("gbdesc", "jdbcDesc", "towndata").location));
    assertTrue(answer.body, answer.body.contains("name=\"ids\" value=\"ID\""));
    // a table without geometry is drawn by no rendition: its fields lead to the coordinate system's step
    answer = WebApp.submit(answer, "map.geobase.TableProperties.do", "ids", "ID", "selectedFields", "NAME");
    answer = WebApp.get(WebApp.path(answer.location));
    assertTrue(answer.body, answer.body.contains("/map.geobase.CoordSys.do\">"));
    String page = WebApp.submit(answer, "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    assertTrue(page, page.contains("Table created: towndata.TAB"));
    String tab = new String(Files.readAllBytes(new File(Data.project(), "towndata.TAB").toPath()), StandardCharsets.ISO_8859_1);
    // A table without geometry gets its own loader, unlike the XY loader of the other tests.
    assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.DataJDBCTabLoader\""));
    // its features read back: the KML link of its row on the folder's page
    page = WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/towndata.TAB\"", "KML")).body;
    assertTrue(page, page.contains("Features of " + Data.PROJECT + "/towndata.TAB read; no KML file is made."));
  }

  @Test
  public void aTableIsDownloadedFromItsFolderPageByItsMakerAndByAUserGrantedDownloadOnItsSharePage() throws Exception {
    WebApp.Answer answer = WebApp.submit(WebApp.get(WebApp.path(tableStep("gbdownload", "jdbcXY", "dltowns").location)),
        "map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "X", "ycolumn", "Y");
    String page = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    assertTrue(page, page.contains("Table created: dltowns.TAB"));
    String row = "value=\"" + Data.PROJECT + "/dltowns.TAB\"";
    WebApp.Answer folder = Data.folderPage();
    // The same download URL is kept and fetched again later as the second user, so both attempts
    // ask for the same resource.
    String download = WebApp.link(folder, row, "download");
    assertTableZip(WebApp.get(download));

    // another user, given use on the share page as it shows: the table listed, its download refused
    WebApp.addUser("gbreader", "pw", "Author");
    WebApp.Answer share = WebApp.follow(WebApp.get(WebApp.link(folder, row, "share")));
    assertTrue(share.body, share.body.contains("name=\"permissions\" value=\"download\""));
    share = WebApp.follow(WebApp.submitAsShown(share, "servlet/geobase./Share", "principals", "gbreader"));
    WebApp.login("gbreader", "pw");
    download = WebApp.link(Data.folderPage(), row, "download");
    // A refused download is recognised only because its content type is not application/zip.
    assertFalse("refused without download", "application/zip".equals(WebApp.get(download).contentType));
    // download granted on the user's permissions page, which the share page links
    WebApp.login("gbdownload", "pw");
    // The share page links the user's name to that user's permissions page, where use and download
    // are then posted together.
    WebApp.Answer permissions = WebApp.get(WebApp.link(share, "gbreader"));
    assertTrue(permissions.body, permissions.body.contains("name=\"permissions\" value=\"download\""));
    WebApp.follow(WebApp.submit(permissions, "servlet/geobase./ModifyAccess", "permissions", "use", "permissions", "download"));
    WebApp.login("gbreader", "pw");
    assertTableZip(WebApp.get(download));
    // The admin jobs log must record this download under gbreader's name.
    assertTrue(AdminJobsTest.operations().contains("<Desc>DownloadGeobaseTable</Desc><Caller>gbreader</Caller>"));
  }

  /** The zip of the table dltowns that a download answers: its .TAB. */
  private static void assertTableZip(WebApp.Answer zip) throws Exception {
    // Only the content type and the first zip entry's name are checked.
    assertEquals(zip.toString(), "application/zip", zip.contentType);
    try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
      assertEquals("dltowns.TAB", entries.getNextEntry().getName());
    }
  }

  @Test
  public void refusesAnEmptyTableName() throws Exception {
    // An empty name brings back the same table step (status 200, its form posting to NewTable
    // again) with a message. No file named ".TAB" is created.
    WebApp.Answer answer = tableStep("gbnoname", "jdbcXY", "");
    assertTrue(answer.toString(), answer.status == 200);
    assertTrue(answer.body, answer.body.contains("Give the name of the new table."));
    assertTrue(answer.body, answer.body.contains("/map.geobase.NewTable.do\">"));
    assertTrue(!new File(Data.project(), ".TAB").exists());
  }

  @Test
  public void readsATableMadeWithChosenFieldsWhoseGeometrySelectIsLeftEmpty() throws Exception {
    WebApp.Answer answer = tableStep("gbnospatial", "jdbcXY", "chosentowns");
    // the page's Geometry select left on its empty option, as a browser posts it
    answer = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.TableProperties.do",
        "ids", "ID", "selectedFields", "NAME", "xcolumn", "X", "ycolumn", "Y", "spatial", "");
    answer = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.DefineRendition.do", "definitionMode", "3", "manualDefinition", "");
    String page = WebApp.submit(WebApp.get(WebApp.path(answer.location)), "map.geobase.CoordSys.do", "projectionTypes", "1, 104").body;
    assertTrue(page, page.contains("Table created: chosentowns.TAB"));
    page = WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/chosentowns.TAB\"", "KML")).body;
    assertTrue(page, page.contains("Features of " + Data.PROJECT + "/chosentowns.TAB read; no KML file is made."));
  }
}
