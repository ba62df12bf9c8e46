package com.obbelio.test.views;

import com.obbelio.test.nav.MapTest;
import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** A map embedded in another site (EmbedMap's iframe at map.do) opens the navigator, after a login where the project asks for one. */
public class EmbedMapTest {

  @Test
  public void embeddedMapOpensTheNavigator() throws Exception {
    String key = Project.key();
    WebApp.Answer script = WebApp.get("servlet/com.obbelio.map.server.EmbedMap?workspaceKey=" + key);
    String src = script.body.split("SRC=\"")[1];
    src = src.substring(0, src.indexOf('"')).replace("&amp;", "&");
    assertTrue(src, src.endsWith("/kms/map.do?workspaceKey=" + key));
    WebApp.Answer page = WebApp.follow(WebApp.get(WebApp.path(src)));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("servlet/tools.nav.server./Map?mapInstanceKey="));
  }

  @Test
  public void privateProjectOpensAfterTheLogin() throws Exception {
    String key = Project.keyFor("viewsprivate", "reader");
    WebApp.addUser("reader", "secret", "KnownUser");
    WebApp.Answer answer = WebApp.get("map.do?workspaceKey=" + key);
    assertTrue(answer.toString(), answer.location != null && WebApp.path(answer.location).startsWith("ui/base/limited/auth/login.do"));
    WebApp.Answer form = WebApp.follow(answer);
    assertTrue(form.toString() + answer.location, form.body.contains("j_security_check") && !form.body.contains("Login failed"));
    WebApp.Answer page = WebApp.follow(WebApp.submit(form, "j_security_check", "j_username", "reader", "j_password", "secret"));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("servlet/tools.nav.server./Map?mapInstanceKey="));
  }

  /** The key of a project whose one layer holds three points: west (-0.2, 0.15), east (0.2, 0.15) and south (0, -0.15). */
  private static String threePoints() throws Exception {
    String key = Project.keyFor("embedpoints", "anonymous");
    Path tab = Paths.get("target/kms-data/workspaces/embedpoints/points.TAB");
    String text = new String(Files.readAllBytes(tab), StandardCharsets.ISO_8859_1);
    if (text.contains("NAVPOINTS")) {
      try (java.sql.Connection db = WebApp.database()) {
        WebApp.update(db, "CREATE TABLE EMBEDPOINTS (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
        WebApp.update(db, "INSERT INTO EMBEDPOINTS VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", 1, "west", -0.2, 0.15, 2, "east", 0.2, 0.15,
            3, "south", 0.0, -0.15);
        WebApp.update(db, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG SELECT SPATIALTYPE, ?, OWNERNAME, SPATIALCOLUMN, DB_X_LL, DB_Y_LL, DB_X_UR,"
            + " DB_Y_UR, COORDINATESYSTEM, SYMBOL, XCOLUMNNAME, YCOLUMNNAME, RENDITIONTYPE, RENDITIONCOLUMN FROM MAPINFO.MAPINFO_MAPCATALOG"
            + " WHERE TABLENAME = ?", "EMBEDPOINTS", "NAVPOINTS");
      }
      Files.write(tab, text.replace("NAVPOINTS", "EMBEDPOINTS").getBytes(StandardCharsets.ISO_8859_1));
    }
    return key;
  }

  /**
   * The script that another site's page loads from the action (its type js), as a browser runs it: the script it loads and
   * the iframe it writes, whose page shows the map as the navigator does; the map drawn from the data, fitted to the three
   * points on its 600 by 400 pixels (0.495 degree wide with the bounds' margin): each point where it lies, nothing at the centre.
   */
  private static void embeddedShowsTheMap(String action) throws Exception {
    WebApp.login("admin", "admin");
    try {
      WebApp.Answer script = WebApp.get(action + "&type=js");
      assertTrue(script.toString(), script.status == 200 && script.body.contains("<iframe"));
      String js = script.body.replaceAll("(?s).*<script src=\"([^\"]+)\".*", "$1");
      assertEquals(js, 200, WebApp.get(WebApp.path(js)).status);
      String src = script.body.replaceAll("(?s).*<iframe id=\"map_iframe\" name=\"Map_\" src=\"([^\"]+)\".*", "$1");
      WebApp.Answer page = WebApp.get(WebApp.path(src));
      assertEquals(page.toString(), 200, page.status);
      BufferedImage drawn = MapTest.map(page);
      assertTrue(MapTest.red(drawn, 58, 18) > 5 && MapTest.red(drawn, 542, 18) > 5 && MapTest.red(drawn, 300, 382) > 5);
      assertEquals(0, MapTest.red(drawn, 300, 200));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void layerEmbeddedInAnotherSiteShowsItsMap() throws Exception {
    embeddedShowsTheMap("map.server.EmbedShowLayer.do?workspaceKey=" + threePoints() + "&params=1");
  }

  /** A visitor who may view the project, and owns nothing, gets the embedded layer too. */
  @Test
  public void layerEmbeddedForAVisitorWhoMayViewIt() throws Exception {
    WebApp.Answer script = WebApp.get("map.server.EmbedShowLayer.do?workspaceKey=" + threePoints() + "&params=1&type=js");
    assertTrue(script.toString(), script.status == 200 && script.body.contains("<iframe"));
  }

  @Test
  public void tableEmbeddedInAnotherSiteShowsItsMap() throws Exception {
    threePoints();
    embeddedShowsTheMap("map.server.EmbedShowTable.do?params=Projects%20Files/embedpoints/points.TAB");
  }
}
