package com.obbelio.test.views;

import com.obbelio.test.nav.MapTest;
import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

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

  /**
   * The script that another site's page loads from the action (its type js), as a browser runs it: the script it loads and
   * the iframe it writes, whose page shows the map as the navigator does; the map drawn from the data: the west point, left
   * of the map's centre (the points' middle) on its middle row, away from the licence marks, and nothing farther west.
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
      assertTrue(MapTest.red(drawn, 260, 201) > 5);
      assertEquals(0, MapTest.red(drawn, 200, 201));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void layerEmbeddedInAnotherSiteShowsItsMap() throws Exception {
    embeddedShowsTheMap("map.server.EmbedShowLayer.do?workspaceKey=" + Project.key() + "&params=1");
  }

  @Test
  public void tableEmbeddedInAnotherSiteShowsItsMap() throws Exception {
    Project.key();
    embeddedShowsTheMap("map.server.EmbedShowTable.do?params=Projects%20Files/navtest/points.TAB");
  }
}
