package com.obbelio.test.geobase;

import com.obbelio.test.WebApp;

import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * A small project the way the server stores one: a workspace folder with a MapInfo .WOR and a text
 * .TAB pointing at an HSQLDB table (points from X, Y columns) of the server's own database, and a
 * pnsProjectsAcl row that lets the anonymous user view it. Built once per JVM.
 */
final class Data {
  static final String PROJECT = "geobasedemo";
  static final String TABLE = "GBTOWNS";
  private static boolean built;

  private Data() {
  }

  /** The JDBC URL of the server's own database, as a user types it in the table wizard's connection form. */
  static String url() throws Exception {
    WebApp.url("");
    return "jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false";
  }

  static Connection db() throws Exception {
    return DriverManager.getConnection(url(), "SA", "");
  }

  /**
   * The folder page of PROJECT as a new administrator who authors reaches it: logged in by the login page, in English,
   * then the console menu's Geobase, the root Projects Files and the project's folder.
   */
  static WebApp.Answer folderPage(String login) throws Exception {
    project();
    WebApp.addUser(login, "pw", "Author", "SystemAdministrator");
    WebApp.login(login, "pw");
    // English, by the console header's link
    WebApp.get(WebApp.link(WebApp.get("map.Header.do"), "English"));
    return folderPage();
  }

  /** The folder page of PROJECT from the console menu of the user logged in: its Geobase, the root Projects Files, the folder. */
  static WebApp.Answer folderPage() throws Exception {
    WebApp.Answer geobase = WebApp.menuPage("Geobase");
    return WebApp.get(WebApp.link(WebApp.get(WebApp.link(geobase, "Projects Files")), PROJECT + "/"));
  }

  static void loginAdministrator() throws Exception {
    login("gbadmin", "SystemAdministrator");
  }

  /**
   * Puts a user in the database as the server stores one, and logs the cookie session in as the
   * mobile pages do (the KMSLA cookie, then a page under mobile/).
   */
  static synchronized void login(String login, String role) throws Exception {
    logout();
    try (Connection c = db()) {
      WebApp.update(c, "MERGE INTO pnsProfiles USING (VALUES (?)) AS v(u) ON pnsProfiles.userLogin = v.u"
          + " WHEN NOT MATCHED THEN INSERT (userLogin, firstName, lastName) VALUES (v.u, v.u, v.u)", login);
      WebApp.update(c, "MERGE INTO pnsUsers USING (VALUES (?, ?)) AS v(u, p) ON pnsUsers.userLogin = v.u"
          + " WHEN NOT MATCHED THEN INSERT (userLogin, password) VALUES (v.u, v.p)", login, StringUtil.digest("pw"));
      WebApp.update(c, "MERGE INTO pnsProfilesRolesAgg USING (VALUES (?, ?)) AS v(u, r) ON pnsProfilesRolesAgg.userLogin = v.u"
          + " WHEN NOT MATCHED THEN INSERT VALUES (v.u, v.r)", login, role);
    }
    HttpCookie cookie = new HttpCookie("KMSLA", StringUtil.encode(login + "\u00b1pw"));
    cookie.setPath("/kms");
    ((CookieManager) CookieHandler.getDefault()).getCookieStore().add(new URI(WebApp.url("")), cookie);
    WebApp.get("ui/base/pub/mobile/home.do");
  }

  /** The Location of the redirect that a GET of this path (relative to the context) answers. */
  static String location(String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url(path)).openConnection();
    c.setInstanceFollowRedirects(false);
    String location = c.getHeaderField("Location");
    c.getResponseCode();
    c.disconnect();
    return location;
  }

  /** The error code that a redirect's Location carries ("ok" when the job was done). */
  static String error(String path) throws Exception {
    String location = location(path);
    return location.substring(location.lastIndexOf("error=") + "error=".length()).split("&")[0];
  }

  /**
   * POSTs name/value pairs as the form of a page (its Referer) does; answers the page shown, or
   * "Location: " and the address that the answer redirects to.
   */
  static String post(String path, String... namesAndValues) throws Exception {
    StringBuilder form = new StringBuilder();
    for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
      form.append(i == 0 ? "" : "&").append(URLEncoder.encode(namesAndValues[i], "UTF-8")).append('=')
          .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
    }
    HttpURLConnection c = (HttpURLConnection) new URL(WebApp.url(path)).openConnection();
    c.setDoOutput(true);
    c.setInstanceFollowRedirects(false);
    c.setRequestProperty("Referer", WebApp.url("ui/base/geobase/GeobaseService.jsp"));
    c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
    if (c.getHeaderField("Location") != null) {
      return "Location: " + c.getHeaderField("Location");
    }
    try (InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /** Forgets the cookie session: the next request starts an anonymous one. */
  static void logout() throws Exception {
    WebApp.url("");
    ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
  }

  static synchronized File project() throws Exception {
    File dir = new File("target/kms-data/workspaces/" + PROJECT);
    if (!built) {
      String url = url();
      try (Connection c = db(); Statement s = c.createStatement()) {
        s.execute("CREATE TABLE " + TABLE + " (ID INT PRIMARY KEY, NAME VARCHAR(64), X DOUBLE, Y DOUBLE)");
        WebApp.update(c, "INSERT INTO " + TABLE + " VALUES (?, ?, ?, ?), (?, ?, ?, ?)", 1, "North", 10, 20, 2, "South", 12, 22);
        WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", PROJECT, "anonymous", "view");
        // the catalog that a MapInfo database holds for its mappable tables
        s.execute("CREATE SCHEMA IF NOT EXISTS MAPINFO");
        s.execute("CREATE TABLE IF NOT EXISTS MAPINFO.MAPINFO_MAPCATALOG (SPATIALTYPE DOUBLE, TABLENAME VARCHAR(32),"
            + " OWNERNAME VARCHAR(32), SPATIALCOLUMN VARCHAR(32), DB_X_LL DOUBLE, DB_Y_LL DOUBLE, DB_X_UR DOUBLE,"
            + " DB_Y_UR DOUBLE, COORDINATESYSTEM VARCHAR(254), SYMBOL VARCHAR(254), XCOLUMNNAME VARCHAR(32),"
            + " YCOLUMNNAME VARCHAR(32), RENDITIONTYPE INTEGER, RENDITIONCOLUMN VARCHAR(32))");
        WebApp.update(c, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 4.0, TABLE, "PUBLIC", "NO_COLUMN",
            0, 0, 40, 40, "Earth Projection 1, 104", "Symbol (35,16711680,12)", "X", "Y", 0, null);
      }
      delete(dir);
      dir.mkdirs();
      write(new File(dir, TABLE + ".TAB"), "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
          + "  Type ODBC\r\n  CoordSys Earth Projection 1, 104\r\n  Fields 4\r\n    ID Integer ;\r\n    NAME Char (64) ;\r\n    X Float ;\r\n    Y Float ;\r\n"
          + "begin_metadata\r\n\"\\KOREM\\JDBC\\Loader\" = \"com.obbelio.map.loader.XYJDBCTabLoader\"\r\n"
          + "\"\\KOREM\\JDBC\\Driver\" = \"org.hsqldb.jdbcDriver\"\r\n\"\\KOREM\\JDBC\\URL\" = \"" + url + "\"\r\n"
          + "\"\\KOREM\\JDBC\\Table\" = \"" + TABLE + "\"\r\n\"\\KOREM\\JDBC\\User\" = \"SA\"\r\n"
          + "\"\\KOREM\\JDBC\\Owner\" = \"PUBLIC\"\r\n\"\\KOREM\\JDBC\\Password\" = \"\"\r\n"
          + "\"\\KOREM\\JDBC\\IdColumns\" = \"ID\"\r\n\"\\KOREM\\JDBC\\CoordSys\" = \"Earth Projection 1, 104\"\r\n"
          + "\"\\KOREM\\JDBC\\XY\\XColumn\" = \"X\"\r\n\"\\KOREM\\JDBC\\XY\\YColumn\" = \"Y\"\r\nend_metadata\r\n");
      write(new File(dir, PROJECT + ".WOR"), "!Workspace\r\n!Version 450\r\n!Charset WindowsLatin1\r\n"
          + "Open Table \"" + TABLE + "\" As " + TABLE + " Interactive\r\nMap From " + TABLE + " \r\n"
          + "  Position (0.05,0.05) Units \"in\"\r\n  Width 6.25 Units \"in\" Height 4.17 Units \"in\" \r\n"
          + "Set Map\r\n  CoordSys Earth Projection 1, 104\r\n  Center (11,21)\r\n  Zoom 500 Units \"km\"\r\n"
          + "  Distance Units \"km\" Area Units \"sq km\" XY Units \"degree\"\r\n"
          + "Set Map\r\n  Layer 1\r\n    Display Global\r\n    Global Symbol (35,16711680,12)\r\n");
      built = true;
    }
    return dir;
  }

  /** The project's key as the server names it: the hexadecimal of its folder name. */
  static String key() {
    StringBuilder hex = new StringBuilder();
    for (byte b : PROJECT.getBytes(StandardCharsets.UTF_8)) {
      hex.append(String.format("%02x", b));
    }
    return hex.toString();
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child);
      }
    }
    file.delete();
  }

  private static void write(File file, String text) throws Exception {
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }
}
