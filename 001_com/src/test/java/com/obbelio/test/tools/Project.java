package com.obbelio.test.tools;

import com.obbelio.test.WebApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A small project the way the server stores one: a workspace folder with a MapInfo .WOR and a text
 * .TAB pointing at an HSQLDB table of the server's own database, with a row of pnsProjectsAcl that
 * lets anyone view it. Opened once per JVM; its map instance key is shared by the tests.
 */
final class Project {
  static final String NAME = "toolsdemo";
  /** Cities as points (longitude, latitude) with a population. */
  static final Object[][] CITIES = {
    {1, "Alpha", 100, -73.5, 45.5}, {2, "Beta", 200, -73.0, 45.0}, {3, "Gamma", 300, -72.0, 46.0},
    {4, "Delta", 400, -71.0, 46.5}, {5, "Epsilon", 1000, -70.0, 47.0}};
  private static String mapKey;

  private Project() {
  }

  static String key() {
    StringBuilder hex = new StringBuilder();
    for (byte b : NAME.getBytes(StandardCharsets.UTF_8)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  static Connection db() throws Exception {
    WebApp.url("");
    return DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false", "SA", "");
  }

  /** The project's map instance key, the project being built and opened on the first call. */
  static synchronized String map() throws Exception {
    if (mapKey == null) {
      String url;
      try (Connection c = db(); Statement s = c.createStatement()) {
        s.execute("CREATE TABLE TOOLS_CITIES (ID INT PRIMARY KEY, NAME VARCHAR(64), POP INT, X DOUBLE, Y DOUBLE)");
        for (Object[] r : CITIES) {
          WebApp.update(c, "INSERT INTO TOOLS_CITIES VALUES (?, ?, ?, ?, ?)", r);
        }
        s.execute("CREATE TABLE TOOLS_TOWNS (ID INT PRIMARY KEY, NAME VARCHAR(64), POP INT, X DOUBLE, Y DOUBLE)");
        WebApp.update(c, "INSERT INTO TOOLS_TOWNS VALUES (?, ?, ?, ?, ?)", 1, "Zeta", 10, -72.5, 44.5);
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, "embedded_map_anonymous_user", "view");
        // ProjectAccessFilter asks the caller of any path that names the project to own it
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, "anonymous", "owner");
        // hotlinks on the cities' names
        WebApp.update(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", NAME, "com.obbelio.map.tools.hotlink.1.hotlink.enabled", "true");
        WebApp.update(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", NAME, "com.obbelio.map.tools.hotlink.1.hotlink", "NAME");
        // the cached project ACLs are copied with system_administrator as the caller
        WebApp.update(c, "MERGE INTO pnsProfilesRolesAgg USING (VALUES (?, ?)) AS v(u, r) ON pnsProfilesRolesAgg.userLogin = v.u"
            + " AND pnsProfilesRolesAgg.roleName = v.r WHEN NOT MATCHED THEN INSERT VALUES (v.u, v.r)", "system_administrator", "SystemAdministrator");
        url = "jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false";
      }
      File dir = new File("target/kms-data/workspaces/" + NAME);
      dir.mkdirs();
      write(new File(dir, "CITIES.TAB"), tab("TOOLS_CITIES", url));
      write(new File(dir, "TOWNS.TAB"), tab("TOOLS_TOWNS", url));
      write(new File(dir, NAME + ".WOR"), "!Workspace\r\n!Version 450\r\n!Charset WindowsLatin1\r\n"
          + "Open Table \"CITIES\" As CITIES Interactive\r\nOpen Table \"TOWNS\" As TOWNS Interactive\r\n"
          + "Map From CITIES, TOWNS \r\n  Position (0.05,0.05) Units \"in\"\r\n  Width 6.25 Units \"in\" Height 4.17 Units \"in\" \r\n"
          + "Set Window FrontWindow() ScrollBars Off Autoscroll On\r\n"
          + "Set Map\r\n  CoordSys Earth Projection 1, 104\r\n  Center (-71.5,46.25)\r\n  Zoom 500 Units \"km\"\r\n"
          + "  Preserve Zoom Display Zoom\r\n  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\n"
          + "Set Map\r\n  Layer 1\r\n    Display Graphic\r\n    Global   Symbol (35,16711680,12) \r\n    Selectable On\r\n  Layer 2\r\n    Display Graphic\r\n    Selectable On\r\n");
      WebApp.Answer answer = WebApp.get("servlet/tools.nav.server./GetMapInstanceKey?workspaceKey=" + key());
      if (answer.status != 200) {
        throw new IllegalStateException(answer.toString());
      }
      mapKey = answer.body.split("\\s+")[0];
    }
    return mapKey;
  }

  private static String tab(String table, String url) {
    return "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
        + "  Type ODBC\r\n  Fields 5\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    POP Integer ;\r\n"
        + "    X Float ;\r\n    Y Float ;\r\nbegin_metadata\r\n"
        + "\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n"
        + "\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"" + table + "\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n\"\\KOREM\\JDBC\\Password\" = \"\"\r\n"
        + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n"
        + "\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n"
        + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\nend_metadata\r\n";
  }

  private static void write(File file, String text) throws Exception {
    try (Writer w = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.ISO_8859_1)) {
      w.write(text);
    }
  }
}
