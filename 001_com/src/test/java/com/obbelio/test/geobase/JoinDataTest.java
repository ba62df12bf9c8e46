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

import org.junit.After;
import org.junit.Test;

/**
 * Joining data to a geographic table (ui/base/pub/joindata/form.do and update.do, then
 * map.tools.joindata.struts.Apply): a live link is saved as a table that binds the two by their keys.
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
      st.execute("INSERT INTO GBPOP VALUES (1, 1500), (2, 2500)");
    }
    // the user of the join may use the project's folder and its data table
    try (Connection db = Data.db()) {
      for (File shared : new File[] {folder.getCanonicalFile(), new File(folder, "POP.TAB").getCanonicalFile()}) {
        WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", shared.getPath());
        WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, 'gbjoin', 'use')", shared.getPath());
      }
    }
    Files.write(new File(folder, "POP.TAB").toPath(), ("!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\n"
        + "Definition Table\r\n  Type ODBC\r\nbegin_metadata\r\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.DataJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"jdbc:hsqldb:file:"
        + System.getProperty("kms.db") + ";hsqldb.lock_file=false\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"GBPOP\"\r\nend_metadata\r\n").getBytes(StandardCharsets.ISO_8859_1));
  }

  /** The join form, started afresh and filled in for a live link of the populations to these regions. */
  private static WebApp.Answer form(String regions, String key) throws Exception {
    tables();
    Data.login("gbjoin", "KnownUser");
    WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
    String table = "Projects Files/" + Data.PROJECT + "/";
    WebApp.get("ui/base/pub/joindata/form.do?start=true");
    return WebApp.post("ui/base/pub/joindata/update.do", "descTable", table + "POP.TAB", "descTableID", "TOWNID",
        "geoTable", table + regions + ".TAB", "geoTableID", key, "type", "link", "linkType", "linkLive", "saveFolder", "Session files/");
  }

  @Test
  public void linksADatabaseTableToAMapInfoTable() throws Exception {
    WebApp.Answer answer = form("REGIONS", "CODE");
    assertTrue(answer.body, answer.body.contains("Join: link linkLive"));
    // the data table chosen again in the file dialog, opened in the form's folder
    String dialog = WebApp.get("map.tools.joindata.struts.PrepareSelectTabDialog.do?mapInstanceKey=").location;
    assertTrue(WebApp.get(WebApp.path(dialog)).body, WebApp.get(WebApp.path(dialog)).body.contains("value=\"POP.TAB\""));
    String exit = WebApp.post("servlets.ui.fd.struts.Accept.do", "handlerId", "selectTableDialogHandler", "nodes", "POP.TAB").location;
    assertTrue(WebApp.get(WebApp.path(exit)).body, WebApp.get(WebApp.path(exit)).body.contains("/ui/base/pub/joindata/setDescData.do?mapInstanceKey="));
    answer = WebApp.post("ui/base/pub/joindata/setDescData.do?mapInstanceKey=");
    assertTrue(answer.body, answer.body.contains("name=\"descTable\" value=\"Projects Files/" + Data.PROJECT + "/POP.TAB\""));
    String location = Data.location("map.tools.joindata.struts.Apply.do");
    assertTrue(location, location.contains("error=ok"));
    String applied = WebApp.get(WebApp.path(location)).body;
    assertTrue(applied, applied.contains("The operation succeeded.") && applied.contains("Folder: Session files/"));
    String joined = WebApp.get("ui/base/pub/geobase/TableMetadata.do?root=Session+files&folder=&params=POP_REGIONS.TAB").body;
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\Loader</td><td>com.obbelio.map.loader.DataBindingJDBCTabLoader</td>"));
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\GeoBindingColumns</td><td>CODE</td>"));
    assertTrue(joined, joined.contains("<td>\\KOREM\\JDBC\\DataBindingColumns</td><td>TOWNID</td>"));
  }

  /** Geocoding the populations on the towns' points writes a new MapInfo table of the population rows. */
  @Test
  public void geocodesADatabaseTableOnTheTownsPoints() throws Exception {
    tables();
    Data.login("gbjoin", "KnownUser");
    String folder = "Projects Files/" + Data.PROJECT + "/";
    WebApp.get("ui/base/pub/joindata/form.do?start=true");
    WebApp.post("ui/base/pub/joindata/update.do", "descTable", folder + "POP.TAB", "descTableID", "TOWNID",
        "geoTable", folder + Data.TABLE + ".TAB", "geoTableID", "ID", "type", "geocode", "saveFolder", folder);
    String location = Data.location("map.tools.joindata.struts.Apply.do");
    assertTrue(location, location.contains("error=ok"));
    SimpleDATReader dat = new SimpleDATReader(new File(Data.project(), "POP_xy.DAT").getPath(), null, null);
    try {
      assertEquals(2, dat.getRecordCount());
      assertEquals("TOWNID", dat.getColumnInfo(0).getName());
      assertEquals("2500", dat.getValue(2, 1, null).getString());
    } finally {
      dat.dispose();
    }
  }

  @Test
  public void theFormTellsWhyItIsRefused() throws Exception {
    form("REGIONS", "CODE");
    String refused = WebApp.post("ui/base/pub/joindata/update.do", "descTable", "Projects Files/" + Data.PROJECT + "/NONE.TAB").body;
    assertTrue(refused, refused.contains("The table of data Projects Files/" + Data.PROJECT + "/NONE.TAB is not found."));
  }

  @Test
  public void copiesInsteadOfLinkingTablesWhoseKeysShareAName() throws Exception {
    WebApp.Answer answer = form("REGIONS2", "TOWNID");
    assertTrue(answer.body, answer.body.contains("Join: link linkCopy"));
    // copied in a program of its own, started with the server's class path
    assertTrue(Data.location("map.tools.joindata.struts.Apply.do").contains("error=ok"));
    // the copy is a table of the session's files
    WebApp.Answer joined = WebApp.get("ui/base/pub/geobase/TableMetadata.do?root=Session+files&folder=&params=POP_x_REGIONS2.TAB");
    assertEquals(joined.body, 200, joined.status);
  }

  @Test
  public void startsAgainWithAnEmptyForm() throws Exception {
    WebApp.Answer answer = WebApp.get(WebApp.link(form("REGIONS", "CODE"), "Start again"));
    assertEquals(answer.toString(), 302, answer.status);
    answer = WebApp.get(WebApp.path(answer.location));
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains("name=\"descTable\" value=\"\""));
  }
}
