/*
 * Builds, once per JVM, a demo map project for the thematic-map tests and hands back its map
 * instance key. map() creates three HSQLDB tables of regions, roads and cities, adds the project's
 * ACL and property rows, writes the .TAB and .WOR files into the workspace folder, then logs the
 * owner in and opens the navigator. The key and navigator are cached in static fields, so later
 * calls and wizard() reuse the same map. db() and the .TAB metadata share one JDBC URL built by
 * url().
 */
package com.obbelio.test.themes;

import com.obbelio.test.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

/**
 * A small project with regions, the way the server stores one: a workspace folder with a MapInfo
 * .WOR, text .TABs of regions and of roads whose geometries are GML text in HSQLDB tables (read by
 * map.dp.dbgml) and one of cities as X, Y columns, and rows of pnsProjectsAcl and
 * pnsProjectsProperties. Opened once per JVM.
 */
final class Project {
  static final String NAME = "themesdemo";
  /** Regions: id, name, population, area and their box xmin, ymin, xmax, ymax. */
  static final Object[][] REGIONS = {
    {1, "West", 100, 30, -100.0, 30.0, -80.0, 50.0}, {2, "East", 400, 10, -80.0, 30.0, -60.0, 60.0}};
  /** The project's title in the console's lists, and its owner, who opens its map from there. */
  static final String TITLE = "Themes demo";
  static final String OWNER = "themer";
  /**
   * Null until map() has run to its end; if a step throws, it stays null and the next call starts
   * again from CREATE TABLE.
   */
  private static String mapKey;
  /**
   * Set with mapKey; wizard() follows its thematic link.
   */
  private static WebApp.Answer navigator;

  private Project() {
  }

  static String key() {
    // Hex of the name's UTF-8 bytes, two lowercase digits per byte, so "t" (0x74) gives "74".
    StringBuilder hex = new StringBuilder();
    for (byte b : NAME.getBytes(StandardCharsets.UTF_8)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  static String url() throws Exception {
    // Called only for its effect, before kms.db is read; its result is dropped.
    WebApp.url("");
    // hsqldb.lock_file=false makes HSQLDB create no lock file for this database.
    return "jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false";
  }

  static Connection db() throws Exception {
    // Opens a new connection on each call as SA with an empty password; callers close it.
    return DriverManager.getConnection(url(), "SA", "");
  }

  /**
   * The project's map instance key, the project being built and its map's navigator opened on the first call by its owner,
   * from the login page (WebApp.navigator).
   */
  static synchronized String map() throws Exception {
    if (mapKey == null) {
      try (Connection c = db(); Statement s = c.createStatement()) {
        s.execute("CREATE TABLE THEMES_REGIONS (ID INT PRIMARY KEY, NAME VARCHAR(64), POP INT, AREA INT, GEOM VARCHAR(2000),"
            + " XMIN DOUBLE, YMIN DOUBLE, XMAX DOUBLE, YMAX DOUBLE)");
        try (PreparedStatement p = c.prepareStatement("INSERT INTO THEMES_REGIONS VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
          for (Object[] r : REGIONS) {
            // The ring runs round the box and back to its first corner, so West gives (-100,30),
            // (-80,30), (-80,50), (-100,50), (-100,30).
            double x0 = (Double) r[4], y0 = (Double) r[5], x1 = (Double) r[6], y1 = (Double) r[7];
            String ring = pt(x0, y0) + pt(x1, y0) + pt(x1, y1) + pt(x0, y1) + pt(x0, y0);
            p.setObject(1, r[0]);
            p.setObject(2, r[1]);
            p.setObject(3, r[2]);
            p.setObject(4, r[3]);
            p.setString(5, "<MultiPolygon><polygonMember><Polygon><outerBoundaryIs><LinearRing>" + ring
                + "</LinearRing></outerBoundaryIs></Polygon></polygonMember></MultiPolygon>");
            // REGIONS indexes 4 to 7 go to parameters 6 to 9 (XMIN..YMAX), after the GML in
            // parameter 5.
            for (int i = 4; i < 8; i++) {
              p.setObject(i + 2, r[i]);
            }
            p.execute();
          }
        }
        // roads, two lines of their own length: the line themes
        s.execute("CREATE TABLE THEMES_ROADS (ID INT PRIMARY KEY, NAME VARCHAR(64), LEN INT, GEOM VARCHAR(2000),"
            + " XMIN DOUBLE, YMIN DOUBLE, XMAX DOUBLE, YMAX DOUBLE)");
        // Road1 runs along y = 45 and Road2 along y = 55, each from x = -95 to -65, with LEN 10
        // and 20.
        for (int i = 1; i <= 2; i++) {
          WebApp.update(c, "INSERT INTO THEMES_ROADS VALUES (?, ?, ?, ?, ?, ?, ?, ?)", i, "Road" + i, 10 * i, "<MultiLineString><lineStringMember><LineString>"
              + pt(-95.0, 35.0 + 10 * i) + pt(-65.0, 35.0 + 10 * i) + "</LineString></lineStringMember></MultiLineString>", -95, 35 + 10 * i, -65, 35 + 10 * i);
        }
        s.execute("CREATE TABLE THEMES_CITIES (ID INT PRIMARY KEY, NAME VARCHAR(64), POP INT, X DOUBLE, Y DOUBLE)");
        // Alpha at (-90,40) lies in West's box and Beta at (-70,45) in East's, so each region
        // holds one city.
        WebApp.update(c, "INSERT INTO THEMES_CITIES VALUES (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)", 1, "Alpha", 100, -90.0, 40.0, 2, "Beta", 300, -70.0, 45.0);
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, "embedded_map_anonymous_user", "view");
        // ProjectAccessFilter asks the caller of any path that names the project to own it
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, "anonymous", "owner");
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, OWNER, "owner");
        property(s, "title", TITLE);
        property(s, "tool.com.obbelio.map.tools.themes.ThematicMapToolInfo.use", "true");
        // drilldown from the regions (level 1) to the cities (level 2)
        String dd = "com.obbelio.map.tools.drilldown.server";
        property(s, dd, "true");
        property(s, dd + ".hierarchyManager", "com.obbelio.map.tools.drilldown.server.LocationBaseDrilldownManager");
        // Level n takes files[n - 1]: level 1 is REGIONS.TAB and level 2 is CITIES.TAB.
        String[] files = {"REGIONS.TAB", "CITIES.TAB"};
        for (int level = 1; level <= 2; level++) {
          property(s, dd + ".componentMaps." + level + ".file", files[level - 1]);
          property(s, dd + ".componentMaps." + level + ".levelID", "L" + level);
          // Columns 0 and 1 are ID and NAME, the first two fields of both .TABs.
          property(s, dd + ".componentMaps." + level + ".featureIDCol", "0");
          property(s, dd + ".componentMaps." + level + ".featureCaptionCol", "1");
        }
        // MERGE adds the login and role pair only when it is not already there, so the row is
        // never duplicated.
        WebApp.update(c, "MERGE INTO pnsProfilesRolesAgg USING (VALUES (?, ?)) AS v(u, r) ON pnsProfilesRolesAgg.userLogin = v.u"
            + " AND pnsProfilesRolesAgg.roleName = v.r WHEN NOT MATCHED THEN INSERT VALUES (v.u, v.r)", "system_administrator", "SystemAdministrator");
      }
      // Relative to the working directory; mkdirs' result is ignored, so a folder that already
      // exists is fine.
      File dir = new File("target/kms-data/workspaces/" + NAME);
      dir.mkdirs();
      String url = url();
      // The field lists leave out GEOM and the box columns; gml() names those in the metadata
      // instead.
      write(new File(dir, "REGIONS.TAB"), gml(url, "THEMES_REGIONS", "  Fields 4\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    POP Integer ;\r\n    AREA Integer ;\r\n"));
      write(new File(dir, "ROADS.TAB"), gml(url, "THEMES_ROADS", "  Fields 3\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    LEN Integer ;\r\n"));
      // The cities carry no geometry column; their points come from the X and Y columns given to
      // the XY loader.
      write(new File(dir, "CITIES.TAB"), "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
          + "  Type ODBC\r\n  Fields 5\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    POP Integer ;\r\n    X Float ;\r\n    Y Float ;\r\n"
          + meta("com.obbelio.map.loader.XYJDBCTabLoader", url, "THEMES_CITIES")
          + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\nend_metadata\r\n");
      // The file name matches the project name, and the three Open Table names match the .TABs
      // written above.
      write(new File(dir, NAME + ".WOR"), "!Workspace\r\n!Version 450\r\n!Charset WindowsLatin1\r\n"
          + "Open Table \"REGIONS\" As REGIONS Interactive\r\nOpen Table \"CITIES\" As CITIES Interactive\r\nOpen Table \"ROADS\" As ROADS Interactive\r\n"
          + "Map From CITIES, REGIONS, ROADS \r\n  Position (0.05,0.05) Units \"in\"\r\n  Width 6.25 Units \"in\" Height 4.17 Units \"in\" \r\n"
          + "Set Map\r\n  CoordSys Earth Projection 1, 104\r\n  Center (-80,45)\r\n  Zoom 3000 Units \"km\"\r\n"
          + "  Preserve Zoom Display Zoom\r\n  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\n"
          + "Set Map\r\n  Layer 1\r\n    Display Graphic\r\n    Selectable On\r\n  Layer 2\r\n    Display Global\r\n"
          + "    Global Pen (1,2,0) Brush (2,16711680,16777215)\r\n    Selectable On\r\n"
          + "    Label Line None Position Center Font (\"Arial\",0,9,0) Pen (1,2,0)\r\n      With NAME\r\n      Visibility On\r\n"
          + "Create Cartographic Legend\r\n  Position (6.5,0.1) Units \"in\"\r\n  Width 2 Units \"in\" Height 2 Units \"in\"\r\n"
          + "  Frame From Layer 2\r\n    Border Pen (1,2,0)\r\n    Title \"Regions\" Font (\"Arial\",0,10,0)\r\n"
          + "    Text \"West\" Region Pen (1,2,0) Brush (2,65280,16777215)\r\n"
          + "    Text \"East\" Region Pen (1,2,0) Brush (2,255,16777215)\r\n");
      // The owner must exist and be logged in before the navigator can be opened from the login
      // page.
      WebApp.addUser(OWNER, "pw", "Author");
      WebApp.login(OWNER, "pw");
      navigator = WebApp.navigator(TITLE);
      // Takes the digits after mapInstanceKey= in the img whose id is map; if nothing matches,
      // replaceAll returns the whole body unchanged.
      mapKey = navigator.body.replaceAll("(?s).*<img id=\"map\"[^>]*mapInstanceKey=(\\d+).*", "$1");
    }
    return mapKey;
  }

  /** The thematic wizard's first page on the project's map, opened by the thematic tool's link of its navigator. */
  static WebApp.Answer wizard() throws Exception {
    // Makes sure the navigator is set before its link is read.
    map();
    WebApp.Answer page = WebApp.get(WebApp.link(navigator, "Thematic map"));
    // Any status but 200 fails here with the page's own text.
    if (page.status != 200) {
      throw new IllegalStateException(page.toString());
    }
    return page;
  }

  /**
   * Doubles print through Double.toString, so pt(-100.0, 30.0) gives "<X>-100.0</X><Y>30.0</Y>".
   */
  private static String pt(double x, double y) {
    return "<X>" + x + "</X><Y>" + y + "</Y>";
  }

  private static void property(Statement s, String name, String value) throws Exception {
    // Every property row is keyed by NAME, so each one belongs to this project.
    WebApp.update(s.getConnection(), "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", NAME, name, value);
  }

  /** The .TAB of a table whose geometries are GML text, read by map.dp.dbgml. */
  private static String gml(String url, String table, String fields) {
    // Header, then the caller's field list, then the shared metadata and this loader's query,
    // geometry and box columns, and end_metadata.
    return "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n  Type ODBC\r\n" + fields
        + meta("com.obbelio.map.dp.dbgml.DBGMLJDBCTabLoader", url, table)
        + "\"\\KOREM\\JDBC\\Query\" = \"SELECT * FROM " + table + "\"\r\n\"\\KOREM\\JDBC\\SpatialColumn\" = \"GEOM\"\r\n"
        + "\"\\KOREM\\JDBC\\DBGML\\XMinColumn\" = \"XMIN\"\r\n\"\\KOREM\\JDBC\\DBGML\\YMinColumn\" = \"YMIN\"\r\n"
        + "\"\\KOREM\\JDBC\\DBGML\\XMaxColumn\" = \"XMAX\"\r\n\"\\KOREM\\JDBC\\DBGML\\YMaxColumn\" = \"YMAX\"\r\nend_metadata\r\n";
  }

  private static String meta(String loader, String url, String table) {
    // Opens begin_metadata but leaves it unclosed; each caller adds its own keys and end_metadata.
    return "begin_metadata\r\n\"\\KOREM\\JDBC\\Loader\" = \"" + loader + "\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\r\n"
        + "\"\\KOREM\\JDBC\\Table\" = \"" + table + "\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
        + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n\"\\KOREM\\JDBC\\Password\" = \"\"\r\n"
        + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n";
  }

  private static void write(File file, String text) throws Exception {
    // Encoded as ISO-8859-1 to match the files' WindowsLatin1 charset line; all the text here is
    // ASCII.
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
