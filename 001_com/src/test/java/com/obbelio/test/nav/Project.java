package com.obbelio.test.nav;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/**
 * The smallest real project, stored the way the program keeps one: a folder under workspacesHome
 * with a MapInfo workspace whose one layer is a text .TAB over an HSQLDB table of points (X/Y
 * columns, red symbols at (-0.2,0.15) and (0.2,0.15)), readable by anonymous users; its map is centred at (0,0),
 * 100 km wide: on a 640 by 480 image the symbols are at (178,133) and (462,133).
 */
public final class Project {
  static final String KEY = "navtest";
  private static final java.util.Set<String> MADE = new java.util.HashSet<>();
  private static boolean viewer;

  private Project() {
  }

  public static String key() throws Exception {
    return key(KEY);
  }

  /** The encoded key of the project named name, made once with the given project properties (name, value, ...). */
  static String key(String name, String... properties) throws Exception {
    return keyFor(name, "anonymous", properties);
  }

  /** The same, for a project that reader may view. */
  public static synchronized String keyFor(String name, String reader, String... properties) throws Exception {
    if (MADE.add(name)) {
      WebApp.get("services");
      String url = "jdbc:hsqldb:file:" + System.getProperty("kms.db");
      try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
        if (MADE.size() == 1) {
          s.execute("CREATE TABLE NAVPOINTS (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
          WebApp.update(c, "INSERT INTO NAVPOINTS VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "west", -0.2, 0.15, 2, "east", 0.2, 0.15);
          // the map catalog of a database that holds map tables
          s.execute("CREATE SCHEMA IF NOT EXISTS MAPINFO AUTHORIZATION DBA");
          s.execute("CREATE TABLE IF NOT EXISTS MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32), OWNERNAME VARCHAR(32),"
              + " SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE, DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254),"
              + " SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32), YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
          WebApp.update(c, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 4.0, "NAVPOINTS", "PUBLIC",
              "NO_COLUMN", -180, -90, 180, 90, "Earth Projection 1, 0", "Symbol (35,16711680,12)", "X", "Y", 0, null);
        }
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", name, reader, "view");
        for (int i = 0; i + 1 < properties.length; i += 2) {
          WebApp.update(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", name, properties[i], properties[i + 1]);
        }
      }
      File dir = new File("target/kms-data/workspaces/" + name);
      dir.mkdirs();
      write(new File(dir, "points.TAB"), "!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  Type ODBC\n"
          + "  CoordSys Earth Projection 1, 0\n  Fields 2\n    ID Integer ;\n    NAME Char (30) ;\n"
          + "begin_metadata\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\n"
          + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbc.JDBCDriver\"\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\n"
          + "\"\\KOREM\\JDBC\\User\" = \"SA\"\n\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\n\"\\KOREM\\JDBC\\Table\" = \"NAVPOINTS\"\n"
          + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 0\"\n"
          + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\nend_metadata\n");
      write(new File(dir, name + ".wor"), "!Workspace\n!Version 600\n!Charset WindowsLatin1\n"
          + "Open Table \"points.TAB\" As points Interactive\n"
          + "Map From points\n  Position (0.05,0.05) Units \"in\"\n  Width 6.25 Units \"in\" Height 4.17 Units \"in\"\n"
          + "Set Window FrontWindow() ScrollBars Off Autoscroll On\nSet Map\n  CoordSys Earth Projection 1, 0\n"
          + "  Center (0,0)\n  Zoom 100 Units \"km\"\n  Preserve Zoom Display Zoom\n"
          + "  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\nSet Map\n  Layer 1\n    Display Global\n"
          + "    Global Pen (1,2,0) Brush (2,16777215,16777215) Symbol (35,16711680,12) Line (1,2,0) Font (\"Arial\",0,9,0)\n");
    }
    return StringUtil.encode(name);
  }

  /**
   * The navigator of the project named name (made once with the given properties, titled name, viewed by the user
   * "viewer"), as that user reaches it: the login page, then the menu's projects (WebApp.navigator).
   */
  static synchronized WebApp.Answer navigator(String name, String... properties) throws Exception {
    String[] titled = java.util.Arrays.copyOf(properties, properties.length + 2);
    titled[properties.length] = "title";
    titled[properties.length + 1] = name;
    keyFor(name, "viewer", titled);
    if (!viewer) {
      WebApp.addUser("viewer", "secret", "KnownUser");
      viewer = true;
    }
    WebApp.login("viewer", "secret");
    return WebApp.navigator(name);
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
