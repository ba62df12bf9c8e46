package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
