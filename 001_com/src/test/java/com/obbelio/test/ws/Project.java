package com.obbelio.test.ws;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The smallest real project, stored the way the server keeps one: a folder under workspacesHome with
 * its .wor workspace and one layer, a text .TAB over an HSQLDB table of points (X/Y columns) of the
 * server's own database, listed in the database's map catalog, with its legend; anonymous users may view it.
 */
public final class Project {
  public static final String NAME = "wsdemo";

  private static boolean created;

  private Project() {
  }

  /** The project's encoded workspace key, the project being stored on the first call. */
  public static synchronized String key() throws Exception {
    if (!created) {
      WebApp.url("");
      String url = "jdbc:hsqldb:file:" + System.getProperty("kms.db");
      try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
        s.execute("CREATE TABLE WSCITIES (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
        WebApp.update(c, "INSERT INTO WSCITIES VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "North", 10.0, 21.0, 2, "South", 10.0, 19.0);
        s.execute("CREATE SCHEMA IF NOT EXISTS MAPINFO AUTHORIZATION DBA");
        s.execute("CREATE TABLE IF NOT EXISTS MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32),"
            + " OWNERNAME VARCHAR(32), SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE,"
            + " DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254), SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32),"
            + " YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
        WebApp.update(c, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 4.0, "WSCITIES", "PUBLIC",
            "NO_COLUMN", -180, -90, 180, 90, "Earth Projection 1, 104", "Symbol (35,16711680,12)", "X", "Y", 0, null);
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", NAME, "anonymous", "view");
        // the server copies the project ACLs it caches in the name of its system_administrator
        WebApp.update(c, "INSERT INTO pnsProfilesRolesAgg VALUES (?, ?)", "system_administrator", "SystemAdministrator");
      }
      files(new File("target/kms-data/workspaces/" + NAME), NAME);
      created = true;
    }
    return StringUtil.encode(NAME);
  }

  /** Writes the project's workspace, named name, and its table into dir. */
  public static void files(File dir, String name) throws Exception {
    dir.mkdirs();
    write(new File(dir, "cities.TAB"), "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
        + "  Type ODBC\r\n  Fields 2\r\n    ID Integer ;\r\n    NAME Char (30) ;\r\nbegin_metadata\r\n"
        + "\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\r\n"
        + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbc.JDBCDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"jdbc:hsqldb:file:" + System.getProperty("kms.db") + "\"\r\n"
        + "\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n\"\\KOREM\\JDBC\\Table\" = \"WSCITIES\"\r\n"
        + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n"
        + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\nend_metadata\r\n");
    write(new File(dir, name + ".wor"), "!Workspace\r\n!Version 650\r\n!Charset WindowsLatin1\r\n"
        + "Open Table \"cities.TAB\" As cities Interactive\r\n"
        + "Map From cities\r\n  Position (0.05,0.05) Units \"in\"\r\n  Width 6 Units \"in\" Height 4 Units \"in\"\r\n"
        + "Set Window FrontWindow() ScrollBars Off Autoscroll On\r\nSet Map\r\n  CoordSys Earth Projection 1, 104\r\n"
        + "  Center (10,20)\r\n  Zoom 400 Units \"km\"\r\n  Preserve Zoom Display Zoom\r\n"
        + "  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\nSet Map\r\n  Layer 1\r\n    Display Graphic\r\n"
        + "    Global Pen (1,2,0) Brush (2,16777215,16777215) Symbol (35,16711680,12) Line (1,2,0) Font (\"Arial\",0,9,0)\r\n"
        + "    Selectable On\r\nset legend\r\n  layer 1\r\n    display on\r\n");
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
