/*
 * Checks a project's mobile map end to end. The project helper creates a two-row table of points,
 * registers the project and its title, then writes a .TAB whose metadata points a JDBC loader at
 * that table and a .wor workspace that opens it. The test grants anonymous rights, follows the
 * project's link from the mobile projects list, opens the map and polls the navigation-hit table
 * until the visit is logged.
 */
package com.obbelio.test.mobile;

import com.obbelio.test.ws.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ResourceBundle;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The mobile map of a project, and the navigation hit it logs. */
public class MobileMapTest {

  /** A project folder with a workspace whose one layer is a text .TAB over an HSQLDB table of points. */
  private static void project(String key, String title) throws Exception {
    // The loader reads the points through this URL, built from the kms.db property, so it must
    // name the database the rows below are written to.
    String url = "jdbc:hsqldb:file:" + System.getProperty("kms.db");
    try (Connection db = WebApp.database(); Statement st = db.createStatement()) {
      // The key prefix keeps each project's table apart; creating it a second time fails, so a key
      // can be built only once per database.
      st.execute("CREATE TABLE " + key + "_SITES (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
      // Both points sit near the workspace's centre of -73.5, 45.5, well inside its 20 km zoom.
      WebApp.update(db, "INSERT INTO " + key + "_SITES VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "Harbour", -73.55, 45.50, 2, "Bridge", -73.52, 45.52);
      WebApp.update(db, "INSERT INTO pnsProjects VALUES (?)", key);
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", key, "title", title);
    }
    File dir = new File(ResourceBundle.getBundle("config").getString("workspacesHome"), key);
    // mkdirs returns false when the folder already exists, which is ignored, so the two files are
    // simply written over.
    dir.mkdirs();
    // The table is named in upper case because HSQLDB stores the unquoted name created above in
    // upper case; the X and Y columns give each row its point.
    Files.write(new File(dir, "sites.TAB").toPath(), ("!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n"
        + "  Type ODBC\n  CoordSys Earth Projection 1, 0\n  Fields 2\n    ID Integer ;\n    NAME Char (30) ;\nbegin_metadata\n"
        + "\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbc.JDBCDriver\"\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\n"
        + "\"\\KOREM\\JDBC\\User\" = \"SA\"\n\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\n\"\\KOREM\\JDBC\\Table\" = \"" + key.toUpperCase()
        + "_SITES\"\n\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 0\"\n"
        + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\nend_metadata\n").getBytes(StandardCharsets.ISO_8859_1));
    // Both files are written as ISO-8859-1 to match the WindowsLatin1 charset their headers
    // declare.
    Files.write(new File(dir, key + ".wor").toPath(), ("!Workspace\n!Version 600\n!Charset WindowsLatin1\n"
        + "Open Table \"sites.TAB\" As sites Interactive\nMap From sites\n  Position (0.05,0.05) Units \"in\"\n"
        + "  Width 6.25 Units \"in\" Height 4.17 Units \"in\"\nSet Map\n  CoordSys Earth Projection 1, 0\n"
        + "  Center (-73.5,45.5)\n  Zoom 20 Units \"km\"\n  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\n")
        .getBytes(StandardCharsets.ISO_8859_1));
  }

  @Test
  public void aVisitorOpensTheMobileMapOfAProjectAndTheVisitIsCounted() throws Exception {
    project("mobilemap", "Harbour sites");
    try (Connection db = WebApp.database()) {
      // ProjectAccessFilter asks for the owner right on any request naming a project; the ACL is read in
      // the name of the system administrator principal
      WebApp.update(db, "INSERT INTO pnsProfilesRolesAgg VALUES (?, ?)", "system_administrator", "SystemAdministrator");
      // Besides view, the anonymous user is given owner so that the filter's owner check passes.
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", "mobilemap", "anonymous", "view",
          "mobilemap", "anonymous", "owner", "mobilemap", "embedded_map_anonymous_user", "view");
    }
    // the mobile list of the projects anyone may see links the project's mobile map
    String list = WebApp.get("map.mobile.ProjectsList.do").body;
    // The list's HTML escapes each & as &amp;, so the expected href is spelled escaped, with the
    // key encoded by StringUtil.encode.
    String link = "/kms/map.navigator.wsnav.WSNav.do?mobile=true&amp;width=320&amp;height=480&amp;workspaceKey="
        + StringUtil.encode("mobilemap");
    assertTrue(list, list.contains("<a href=\"" + link + "\">Harbour sites</a>"));
    // Dropping the /kms/ context prefix and unescaping &amp; turns the href back into a request
    // path with a plain query string.
    WebApp.Answer map = WebApp.get(link.substring("/kms/".length()).replace("&amp;", "&"));
    assertEquals(map.toString(), 200, map.status);
    assertTrue(map.body, map.body.contains("<h1>Harbour sites</h1>") && map.body.contains("mapInstanceKey="));

    try (Connection db = WebApp.database();
        PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM pnsNavHits WHERE geobaseName = ? AND embed = ?")) {
      st.setString(1, "mobilemap");
      // Only hits whose embed column is 1 are counted, so the visit above must be logged with that
      // value.
      st.setInt(2, 1);
      int hits = 0;
      // The hit may not be written by the time the page returns, so the count is read again every
      // 100 ms, up to 50 times or about five seconds, stopping at the first nonzero count.
      for (int tries = 0; tries < 50 && hits == 0; tries++) {
        Thread.sleep(100);
        ResultSet rs = st.executeQuery();
        // COUNT(*) always yields exactly one row, so next() is called without checking its result.
        rs.next();
        hits = rs.getInt(1);
      }
      // Exactly one: the single map request must log a single hit, no more.
      assertEquals(1, hits);
    }
  }
}
