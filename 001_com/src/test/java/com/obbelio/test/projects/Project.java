/*
 * Builds a test project on disk and in the server's HSQLDB database, so that other tests can reach
 * it through the web app. create() first calls db(), whose page request makes the server set up
 * its database. It then writes the project folder with a .wor from wor() and a .TAB from tab(),
 * both naming the "cities" table, and fills PROJECTS_CITIES and its map catalog row. Last, it
 * replaces the key's rows in the three pns tables. The city table and the catalog row are shared
 * by every project and inserted only when missing; the folder and the pns rows belong to the key
 * and are rebuilt on each call.
 */
package com.obbelio.test.projects;

import com.obbelio.test.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * The smallest real project, stored the way the server keeps one: a folder under workspacesHome with
 * its .wor workspace and a text .TAB that points at an HSQLDB table of the server's own database
 * (XY points), plus its ACL and property rows.
 */
final class Project {
  /**
   * Relative path, resolved against the JVM's working directory; create() puts each project in
   * HOME/key.
   */
  static final File HOME = new File("target/kms-data/workspaces");

  private Project() {
  }

  /**
   * Static and shared by every test in the JVM: it turns true after a page request returns 200,
   * and until then each db() call makes the request again.
   */
  private static boolean served;

  /** The server's own code makes its DataSource on the first request that needs it. */
  static Connection db() throws Exception {
    if (!served) {
      served = WebApp.get("ui/base/pub/projects/projectList.do").status == 200;
    }
    // The file path comes from the kms.db system property, the same one that tab() writes into the
    // .TAB, so the test and the server's loader open one database.
    return DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
  }

  /**
   * Workspace text for one table: it opens table.TAB, maps it, centres the view at (10,20) with a
   * 400 km zoom and labels layer 1 with NAME. Lines end in CRLF, and callers write it as
   * ISO-8859-1 to match the WindowsLatin1 header.
   */
  static String wor(String table) {
    return "!Workspace\r\n!Version 650\r\n!Charset WindowsLatin1\r\n"
        + "Open Table \"" + table + ".TAB\" As " + table + " Interactive\r\n"
        + "Map From " + table + "\r\n"
        + "  Position (0.05,0.05) Units \"in\"\r\n"
        + "  Width 6 Units \"in\" Height 4 Units \"in\"\r\n"
        + "Set Window FrontWindow() ScrollBars Off Autoscroll On\r\n"
        + "Set Map\r\n"
        + "  CoordSys Earth Projection 1, 104\r\n"
        + "  Center (10,20)\r\n"
        + "  Zoom 400 Units \"km\"\r\n"
        + "  Preserve Zoom Display Zoom\r\n"
        + "  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\n"
        + "Set Map\r\n"
        + "  Layer 1\r\n"
        + "    Display Graphic\r\n"
        + "    Global Pen (1,2,0)  Brush (2,16777215,16777215)  Symbol (35,16711680,12)  Line (1,2,0)  Font (\"Arial\",0,9,0)\r\n"
        + "    Label Line None Position Right Font (\"Arial\",0,9,0) Pen (1,2,0)\r\n"
        + "      With NAME\r\n"
        + "      Parallel On Auto Off Overlap Off Duplicates On Offset 2\r\n"
        + "      Visibility On\r\n";
  }

  /**
   * The metadata names the XY loader, the HSQLDB driver and URL, and PROJECTS_ plus the
   * upper-cased name, so "cities" reads PROJECTS_CITIES with ID as key and X, Y as coordinates;
   * the ID and NAME fields match that table's columns.
   */
  static String tab(String table) {
    return "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\n"
        + "Definition Table\r\n  Type ODBC\r\n  Fields 2\r\n    ID Integer ;\r\n    NAME Char (40) ;\r\n"
        + "begin_metadata\r\n"
        + "\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbc.JDBCDriver\"\r\n"
        + "\"\\KOREM\\JDBC\\URL\" = \"jdbc:hsqldb:file:" + System.getProperty("kms.db") + "\"\r\n"
        + "\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"PROJECTS_" + table.toUpperCase() + "\"\r\n"
        + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n"
        + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n"
        + "\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\n"
        + "\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n"
        + "end_metadata\r\n";
  }

  /**
   * Creates project {@code key} (folder, .wor, .TAB, table rows with their MapInfo map catalog entry)
   * and grants {@code principal} the permissions; date is the project's publish and modification date in epoch milliseconds.
   */
  static void create(String key, String title, String description, long date, String principal, String... permissions)
      throws Exception {
    Connection c = db();
    File dir = new File(HOME, key);
    // Clears a folder left by an earlier run, so only the two files written below remain in it.
    deleteTree(dir);
    dir.mkdirs();
    // The workspace file takes the key's name, but the table file is always cities.TAB, so every
    // project maps the same table.
    Files.write(new File(dir, key + ".wor").toPath(), wor("cities").getBytes(StandardCharsets.ISO_8859_1));
    Files.write(new File(dir, "cities.TAB").toPath(), tab("cities").getBytes(StandardCharsets.ISO_8859_1));
    try (Statement s = c.createStatement()) {
      s.execute("CREATE TABLE IF NOT EXISTS PROJECTS_CITIES (ID INTEGER PRIMARY KEY, NAME VARCHAR(40), X DOUBLE, Y DOUBLE)");
      // WHEN NOT MATCHED inserts North (ID 1 at 10,21) and South (ID 2 at 10,19) only when their
      // IDs are absent, so repeated calls still leave exactly two rows.
      WebApp.update(c, "MERGE INTO PROJECTS_CITIES USING (VALUES (?, ?, ?, ?), (?, ?, ?, ?)) AS v(i, n, x, y)"
          + " ON PROJECTS_CITIES.ID = v.i WHEN NOT MATCHED THEN INSERT VALUES (v.i, v.n, v.x, v.y)", 1, "North", 10.0, 21.0, 2, "South", 10.0, 19.0);
      s.execute("CREATE SCHEMA IF NOT EXISTS MAPINFO");
      s.execute("CREATE TABLE IF NOT EXISTS MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32),"
          + " OWNERNAME VARCHAR(32), SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE,"
          + " DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254), SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32),"
          + " YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
      // The first value binds the merge key v.t, and the next fourteen fill the catalog row; its
      // bounds (0,0) to (20,40) enclose both cities.
      WebApp.update(c, "MERGE INTO MAPINFO.MAPINFO_MAPCATALOG m USING (VALUES (?)) AS v(t) ON m.TABLENAME = v.t"
          + " WHEN NOT MATCHED THEN INSERT VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", "PROJECTS_CITIES", 4.0, "PROJECTS_CITIES", "PUBLIC",
          "NO_COLUMN", 0, 0, 20, 40, "Earth Projection 1, 104", "Symbol (35,16711680,12)", "X", "Y", 0, null);
      // Deleting the key's rows first makes create repeatable for one key; without it a second
      // call would add a second copy of the ACL and property rows.
      for (String table : new String[] {"pnsProjects", "pnsProjectsAcl", "pnsProjectsProperties"}) {
        insert(c, "DELETE FROM " + table + " WHERE workspaceKey = ?", key);
      }
      insert(c, "INSERT INTO pnsProjects VALUES (?)", key);
      // One ACL row per permission, all for the same principal; with no permissions the project
      // gets no ACL rows.
      for (String permission : permissions) {
        insert(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", key, principal, permission);
      }
      // The date is stored as its decimal text for both publishDate and date, e.g.
      // "1356998400000".
      String[][] props = {{"title", title}, {"description", description}, {"publishDate", "" + date}, {"date", "" + date}};
      for (String[] p : props) {
        insert(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", key, p[0], p[1]);
      }
    } finally {
      c.close();
    }
  }

  /**
   * Binds each value as a string to parameters 1 through n in order, so the SQL must have exactly
   * values.length placeholders.
   */
  static void insert(Connection c, String sql, String... values) throws Exception {
    try (PreparedStatement p = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        p.setString(i + 1, values[i]);
      }
      p.executeUpdate();
    }
  }

  /**
   * Depth-first: children go before their folder, since a folder that still holds files cannot be
   * deleted. listFiles gives null for a plain file or a missing path, so both end at delete(), and
   * its result is ignored.
   */
  static void deleteTree(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteTree(child);
      }
    }
    file.delete();
  }
}
