package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.zalberio.dp.dat.SimpleDATReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;

/**
 * Joining data to a geographic table (ui/base/pub/joindata/form.do and update.do, then
 * map.tools.joindata.struts.Apply): a live link is saved as a table that binds the two by their keys. The geographic tables that the
 * navigator's form offers are the join tool's settings (AddTable, RemoveTable); a data file published from the form is its data table.
 */
public class JoinDataTest {
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  private static boolean made;

  /** A MapInfo table of regions (its keys in CODE, or in TOWNID for REGIONS2) and a database table of populations. */
  private static synchronized void tables() throws Exception {
    File folder = Data.project();
    if (made) {
      return;
    }
    made = true;
    for (String[] regions : new String[][] {{"REGIONS", "CODE"}, {"REGIONS2", "TOWNID"}}) {
      Files.write(new File(folder, regions[0] + ".TAB").toPath(), ("!table\r\n!version 300\r\n!charset WindowsLatin1\r\n\r\n"
          + "Definition Table\r\n  Type NATIVE Charset \"WindowsLatin1\"\r\n  Fields 2\r\n    " + regions[1] + " Integer ;\r\n"
          + "    LABEL Char (30) ;\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }
    try (Connection db = Data.db(); Statement st = db.createStatement()) {
      st.execute("CREATE TABLE GBPOP (TOWNID INT PRIMARY KEY, POP INT)");
      WebApp.update(db, "INSERT INTO GBPOP VALUES (?, ?), (?, ?)", 1, 1500, 2, 2500);
    }
    // the user of the join may view the project, and use its folder and its data table
    try (Connection db = Data.db()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", Data.PROJECT, "gbjoin", "view");
      for (File shared : new File[] {folder.getCanonicalFile(), new File(folder, "POP.TAB").getCanonicalFile()}) {
        WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", shared.getPath());
        WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", shared.getPath(), "gbjoin", "use");
      }
    }
    Files.write(new File(folder, "POP.TAB").toPath(), ("!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\n"
        + "Definition Table\r\n  Type ODBC\r\nbegin_metadata\r\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.DataJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"jdbc:hsqldb:file:"
        + System.getProperty("kms.db") + ";hsqldb.lock_file=false\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"GBPOP\"\r\nend_metadata\r\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * The join form that the author gbjoin (no administrator) opens from the navigator's Join data link, its tool offering the geographic
   * table given (added by the administrator named), in English.
   */
  private static WebApp.Answer navigatorForm(String administrator, String table) throws Exception {
    add(toolPage(administrator), table);
    Data.login("gbjoin", "KnownUser");
    WebApp.get(WebApp.link(WebApp.get("map.Header.do"), "English"));
    return WebApp.get(WebApp.link(WebApp.navigator(Data.PROJECT), "Join data"));
  }

  /** The navigator's join form filled in for a live link of the populations to these regions. */
  private static WebApp.Answer form(String administrator, String regions, String key) throws Exception {
    return form(navigatorForm(administrator, regions + ".TAB"), regions, key);
  }

  /** The navigator's join form given filled in the same way. */
  private static WebApp.Answer form(WebApp.Answer form, String regions, String key) throws Exception {
    String table = "Projects Files/" + Data.PROJECT + "/";
    return WebApp.submitAsShown(form, "ui/base/pub/joindata/update.do", "descTable", table + "POP.TAB",
        "descTableID", "TOWNID", "geoTable", table + regions + ".TAB", "geoTableID", key, "type", "link", "linkType", "linkLive",
        "saveFolder", "Session files/");
  }

  /** The join made by the form's link, and added to the navigator's map. */
  private static void make(WebApp.Answer form) throws Exception {
    WebApp.Answer made = WebApp.follow(WebApp.get(WebApp.link(form, "Make the table")));
    assertTrue(made.body, made.body.contains("The joined table was made and added to the map."));
  }

  @Test
  public void linksADatabaseTableToAMapInfoTable() throws Exception {
    WebApp.Answer answer = form("gbjoinlinker", "REGIONS", "CODE");
    assertTrue(answer.body, answer.body.contains("Join: link linkLive"));
    // the data table chosen again in the file dialog, opened in the form's folder
    WebApp.Answer dialog = WebApp.follow(WebApp.get(WebApp.link(answer, "choose")));
    assertTrue(dialog.body, dialog.body.contains("value=\"POP.TAB\""));
    WebApp.Answer exit = WebApp.follow(WebApp.submit(dialog, "servlets.ui.fd.struts.Accept.do", "nodes", "POP.TAB"));
    answer = WebApp.submit(exit, "ui/base/pub/joindata/setDescData.do");
    assertTrue(answer.body, answer.body.contains("name=\"descTable\" value=\"Projects Files/" + Data.PROJECT + "/POP.TAB\""));
    make(answer);
    String joined = metadata("POP_REGIONS.TAB").body;
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\Loader</td><td>com.obbelio.map.loader.DataBindingJDBCTabLoader</td>"));
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\GeoBindingColumns</td><td>CODE</td>"));
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\DataBindingColumns</td><td>TOWNID</td>"));

    // the same join again, under the same name: a table of its own beside the first; then one under a name typed with its extension
    WebApp.Answer navigator = WebApp.navigator(Data.PROJECT);
    String[] regions = {"descTable", "Projects Files/" + Data.PROJECT + "/POP.TAB", "descTableID", "TOWNID"};
    assertTrue(linked(WebApp.get(WebApp.link(navigator, "Join data")), null, "POP_REGIONS1.TAB", regions).contains("<td>CODE</td>"));
    assertEquals(200, metadata("POP_REGIONS.TAB").status);
    assertTrue(linked(WebApp.get(WebApp.link(navigator, "Join data")), "POP_NAMED.TAB", "POP_NAMED.TAB", regions).contains("<td>CODE</td>"));
  }

  /** Geocoding the populations on the towns' points writes a new MapInfo table of the population rows. */
  @Test
  public void geocodesADatabaseTableOnTheTownsPoints() throws Exception {
    String folder = "Projects Files/" + Data.PROJECT + "/";
    make(WebApp.submitAsShown(navigatorForm("gbjoingeocoder", Data.TABLE + ".TAB"), "ui/base/pub/joindata/update.do", "descTable", folder + "POP.TAB",
        "descTableID", "TOWNID", "geoTable", folder + Data.TABLE + ".TAB", "geoTableID", "ID", "type", "geocode", "saveFolder", folder));
    SimpleDATReader dat = new SimpleDATReader(new File(Data.project(), "POP_xy.DAT").getPath(), null, null);
    try {
      assertEquals(2, dat.getRecordCount());
      assertEquals("TOWNID", dat.getColumnInfo(0).getName());
      assertEquals("2500", dat.getValue(2, 1, null).getString());
    } finally {
      dat.dispose();
    }
  }

  /**
   * The join tool's settings page of the project, as its author reaches it (the menu's Projects, All projects, the project's Design and
   * Tools), the tool used by the navigator.
   */
  private static WebApp.Answer toolPage(String login) throws Exception {
    tables();
    Data.folderPage(login);
    WebApp.Answer tools = WebApp.project(">" + Data.PROJECT + " | ", "Project", "Design", "Tools");
    String use = "tool.com.obbelio.map.tools.joindata.JoinDataMapToolInfo.use";
    WebApp.submitAsShown(tools, "map.edit.design.struts.SaveToolsDesign.do", use, "true");
    return WebApp.get(WebApp.link(tools, "name=\"" + use + "\"", "customize"));
  }

  /** The table given added to the join tool on its settings page through the file dialog: the page it leads back to. */
  private static WebApp.Answer add(WebApp.Answer page, String table) throws Exception {
    WebApp.Answer dialog = WebApp.follow(WebApp.get(WebApp.link(page, "Add a table")));
    WebApp.Answer exit = WebApp.follow(WebApp.submit(dialog, "servlets.ui.fd.struts.Accept.do", "nodes", table));
    WebApp.Answer added = WebApp.submit(exit, "ui/base/edit/design/tools/joindata/addTable.do?workspaceKey=" + Data.key());
    assertTrue(added.body, added.body.contains("The operation succeeded."));
    return WebApp.get(WebApp.link(added, "Back to the join data tool"));
  }

  /**
   * The navigator's join form sent as shown but for the fields given, for a live link on the CODE of REGIONS, saved in the
   * session's files, then made under the name typed once the join is shown (null: the name the form gives): the metadata page of the
   * table made, named as given.
   */
  private static String linked(WebApp.Answer form, String name, String made, String... changes) throws Exception {
    String[] live = {"geoTable", "Projects Files/" + Data.PROJECT + "/REGIONS.TAB", "geoTableID", "CODE", "type", "link", "linkType", "linkLive",
        "saveFolder", "Session files/"};
    form = WebApp.submitAsShown(form, "ui/base/pub/joindata/update.do", Stream.concat(Stream.of(changes), Stream.of(live)).toArray(String[]::new));
    assertTrue(form.body, form.body.contains("Join: link linkLive"));
    if (name != null) {
      form = WebApp.submitAsShown(form, "ui/base/pub/joindata/update.do", "layerName", name);
    }
    make(form);
    return metadata(made).body;
  }

  /**
   * The metadata page of the table of the session's files named: the console menu's Geobase, the root of the session's files (named after
   * the session) and the table's metadata link.
   */
  static WebApp.Answer metadata(String table) throws Exception {
    WebApp.Answer geobase = WebApp.menuPage("Geobase");
    WebApp.Answer folder = WebApp.get(WebApp.link(geobase, geobase.body.replaceAll("(?s).*\">(httpSessionData[^<]*)</a>.*", "$1")));
    return WebApp.get(WebApp.link(folder, table, "metadata"));
  }

  @Test
  public void theToolsTablesAreThoseTheNavigatorsFormOffers() throws Exception {
    WebApp.Answer page = add(add(toolPage("gbjointool"), "REGIONS2.TAB"), "REGIONS.TAB");
    String folder = "Projects Files/" + Data.PROJECT + "/";
    assertTrue(page.body, page.body.contains("value=\"" + folder + "REGIONS.TAB\"") && page.body.contains("value=\"" + folder + "REGIONS2.TAB\""));
    WebApp.Answer removed = WebApp.submit(page, "map.tools.joindata.struts.RemoveTable.do", "tables", folder + "REGIONS2.TAB");
    page = WebApp.get(WebApp.link(removed, "Back to the join data tool"));
    assertTrue(page.body, page.body.contains("value=\"" + folder + "REGIONS.TAB\"") && !page.body.contains("REGIONS2"));

    // the navigator's join form: the tables left, the one chosen joined by a live link
    WebApp.Answer form = WebApp.get(WebApp.link(WebApp.navigator(Data.PROJECT), "Join data"));
    assertTrue(form.body, form.body.contains(">REGIONS.TAB</option>") && !form.body.contains("REGIONS2"));
    String joined = linked(form, null, "POP_REGIONS.TAB", "descTable", folder + "POP.TAB", "descTableID", "TOWNID");
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\GeoBindingColumns</td><td>CODE</td>"));
  }

  @Test
  public void aDataFilePublishedFromTheJoinFormIsItsDataTable() throws Exception {
    add(toolPage("gbjoinpublisher"), "REGIONS.TAB");
    WebApp.Answer form = WebApp.get(WebApp.link(WebApp.navigator(Data.PROJECT), "Join data"));
    // the import in the wizard, in a window of its own: the file, its delimiters, its fields' types, the table's name
    WebApp.Answer wizard = WebApp.follow(WebApp.get(WebApp.link(form, "Publish a data file")));
    String upload = wizard.body.replaceAll("(?s).*enctype=\"multipart/form-data\" action=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&");
    wizard = WebApp.get(WebApp.path(ImportTest.upload(upload, "pop.csv", "TOWNID,POP\n1,1500\n2,2500\n", WebApp.url("app/db.imprt./UploadForm"), 302)));
    wizard = WebApp.follow(WebApp.submitAsShown(wizard, "servlet/db.imprt./ParseFieldAndTypeData"));
    wizard = WebApp.follow(WebApp.submitAsShown(wizard, "servlet/db.imprt./DataFormSubmit"));
    wizard = WebApp.follow(WebApp.submitAsShown(wizard, "servlets.ui.fd.struts.Accept.do", "nodes", "popfile"));
    WebApp.Answer saved = WebApp.submit(wizard, wizard.body.replaceAll("(?s).*/kms/(ui/base/pub/db/importData/SaveAs.do[^\"]*)\".*", "$1"));
    // its end still in the wizard
    assertTrue(saved.location, saved.location.matches(".*/ui/custom/Wizard.jsp\\?frame=[^&]*Wizard.jsp&mapInstanceKey=\\d+.*"));
    wizard = WebApp.follow(saved);
    assertTrue(wizard.body, wizard.body.contains("Table saved: "));

    // back in the join form: its data table left blank is the one published
    String joined = linked(form, null, "popfile_REGIONS.TAB");
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\DataBindingColumns</td><td>TOWNID</td>"));
  }

  @Test
  public void theFormTellsWhyItIsRefused() throws Exception {
    WebApp.Answer form = form("gbjoinrefused", "REGIONS", "CODE");
    String refused = WebApp.submitAsShown(form, "ui/base/pub/joindata/update.do", "descTable", "Projects Files/" + Data.PROJECT + "/NONE.TAB").body;
    assertTrue(refused, refused.contains("The table of data Projects Files/" + Data.PROJECT + "/NONE.TAB is not found."));
  }

  @Test
  public void copiesInsteadOfLinkingTablesWhoseKeysShareAName() throws Exception {
    WebApp.Answer answer = form("gbjoincopier", "REGIONS2", "TOWNID");
    assertTrue(answer.body, answer.body.contains("Join: link linkCopy"));
    // copied in a program of its own, started with the server's class path
    make(answer);
    // the copy is a table of the session's files
    WebApp.Answer joined = metadata("POP_x_REGIONS2.TAB");
    assertEquals(joined.body, 200, joined.status);
    // made again twice under a name typed with its extension: the second with its counter, both listed
    for (String made : new String[] {"jnalower.tab", "jnalower1.tab"}) {
      answer = form(WebApp.get(WebApp.link(WebApp.navigator(Data.PROJECT), "Join data")), "REGIONS2", "TOWNID");
      make(WebApp.submitAsShown(answer, "ui/base/pub/joindata/update.do", "layerName", "jnalower.tab"));
      assertEquals(200, metadata(made).status);
    }
  }

  @Test
  public void startsAgainWithAnEmptyForm() throws Exception {
    WebApp.Answer answer = WebApp.get(WebApp.link(form("gbjoinrestarter", "REGIONS", "CODE"), "Start again"));
    assertTrue(answer.body, answer.body.contains("The join was cancelled."));
    answer = WebApp.get(WebApp.link(WebApp.navigator(Data.PROJECT), "Join data"));
    assertTrue(answer.body, answer.body.contains("name=\"descTable\" value=\"\""));
  }
}
