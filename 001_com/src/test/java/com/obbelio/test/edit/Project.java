package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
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
 * columns), readable by anonymous users; opened once through the navigator, which gives the map
 * instance key.
 */
final class Project {
  static final String KEY = "edittest";
  private static String mapInstanceKey;

  private Project() {
  }

  static synchronized String map() throws Exception {
    if (mapInstanceKey == null) {
      WebApp.get("services");
      String url = "jdbc:hsqldb:file:" + System.getProperty("kms.db");
      try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
        s.execute("CREATE TABLE EDIT_CITIES (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), POP INTEGER, X DOUBLE, Y DOUBLE)");
        WebApp.update(c, "INSERT INTO EDIT_CITIES VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
            1, "Montreal", 1700000, -73.57, 45.50, 2, "Quebec", 540000, -71.21, 46.81, 3, "Ottawa", 1000000, -75.70, 45.42,
            4, "Saint-Jean \"sur\" Richelieu", 95000, -73.26, 45.31);
        // the map catalog of a database that holds map tables
        s.execute("CREATE SCHEMA IF NOT EXISTS MAPINFO AUTHORIZATION DBA");
        s.execute("CREATE TABLE IF NOT EXISTS MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32), OWNERNAME VARCHAR(32),"
            + " SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE, DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254),"
            + " SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32), YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
        WebApp.update(c, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE, TABLENAME, OWNERNAME, SPATIALCOLUMN, DB_X_LL, DB_Y_LL, DB_X_UR,"
            + " DB_Y_UR, COORDINATESYSTEM, SYMBOL, XCOLUMNNAME, YCOLUMNNAME, RENDITIONTYPE, RENDITIONCOLUMN) VALUES (?, ?, ?, ?, ?, ?, ?, ?,"
            + " ?, ?, ?, ?, ?, ?)", 4.0, "EDIT_CITIES", "PUBLIC", "NO_COLUMN", -180, -90, 180, 90, "Earth Projection 1, 0", "Symbol (35,255,12)",
            "X", "Y", 0, null);
        // the server copies project ACLs in the name of its system_administrator principal
        WebApp.update(c, "INSERT INTO pnsProfilesRolesAgg VALUES (?, ?)", "system_administrator", "SystemAdministrator");
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", KEY, "anonymous", "view", KEY, "anonymous", "owner",
            KEY, "embedded_map_anonymous_user", "view");
      }
      File dir = new File("target/kms-data/workspaces/" + KEY);
      dir.mkdirs();
      write(new File(dir, "cities.TAB"), "!table\n!version 300\n!charset WindowsLatin1\n\nDefinition Table\n  Type ODBC\n"
          + "  CoordSys Earth Projection 1, 0\n  Fields 3\n    ID Integer ;\n    NAME Char (30) ;\n    POP Integer ;\n"
          + "begin_metadata\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\n"
          + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbc.JDBCDriver\"\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\n"
          + "\"\\KOREM\\JDBC\\User\" = \"SA\"\n\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\n\"\\KOREM\\JDBC\\Table\" = \"EDIT_CITIES\"\n\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\n"
          + "\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 0\"\n"
          + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\nend_metadata\n");
      write(new File(dir, KEY + ".wor"), "!Workspace\n!Version 600\n!Charset WindowsLatin1\n"
          + "Open Table \"cities.TAB\" As cities Interactive\n"
          + "Map From cities\n  Position (0.05,0.05) Units \"in\"\n  Width 6.25 Units \"in\" Height 4.17 Units \"in\"\n"
          + "Set Window FrontWindow() ScrollBars Off Autoscroll On\nSet Map\n  CoordSys Earth Projection 1, 0\n"
          + "  Center (-73.5,46)\n  Zoom 600 Units \"km\"\n  Preserve Zoom Display Zoom\n"
          + "  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\nSet Map\n  Layer 1\n    Display Graphic\n"
          + "    Global Pen (1,2,0) Brush (2,16777215,16777215) Symbol (35,255,12) Line (1,2,0) Font (\"Arial\",0,9,0)\n");
      mapInstanceKey = open();
    }
    return mapInstanceKey;
  }

  /** Opens the project on a new 600 by 400 map in the navigator, and gives its key. */
  static String open() throws Exception {
    WebApp.Answer nav = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + StringUtil.encode(KEY) + "&width=600&height=400");
    int at = nav.body.indexOf("mapInstanceKey=");
    if (at < 0) {
      throw new AssertionError(nav.toString());
    }
    return nav.body.substring(at + 15).split("\\s")[0];
  }

  /** Keeps the navigator's state of the map under the token, as the navigator's page does. */
  static void state(String token, String map) throws Exception {
    WebApp.Answer put = WebApp.get("rest/State?m=putState&state=" + URLEncoder.encode("{\"token\":\"" + token + "\",\"mapKey\":\""
        + StringUtil.encode(KEY) + "\",\"mapInstanceKey\":\"" + map + "\",\"config\":{\"mapWidth\":300,\"mapHeight\":200,"
        + "\"mimeType\":\"image/png\"},\"bounds\":{\"xmin\":-76,\"ymin\":45,\"xmax\":-71,\"ymax\":47}}", "UTF-8"));
    assertEquals(200, put.status);
  }

  /** Where a GET of the path redirects to (the test harness doesn't show headers). */
  static String location(String path) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(WebApp.url(path)).openConnection();
    connection.setInstanceFollowRedirects(false);
    assertEquals(302, connection.getResponseCode());
    return connection.getHeaderField("Location");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
