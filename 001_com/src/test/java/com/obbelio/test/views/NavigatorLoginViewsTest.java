package com.obbelio.test.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The navigator's logout and login form redirects (map.auth.*) end on pages a browser can open. */
public class NavigatorLoginViewsTest {

  @Test
  public void logoutOfTheNavigatorLeadsBackToItsProject() throws Exception {
    String key = Project.key();
    WebApp.Answer map = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key);
    String instance = map.body.replaceAll("(?s).*mapInstanceKey=([0-9]+).*", "$1");
    WebApp.Answer page = EmbedMapTest.follow(WebApp.get("map.auth.InitNavigatorLogout.do?mapInstanceKey=" + instance));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("map.navigator.GetNavigator.do?workspaceKey=" + key + "\""));
  }

  @Test
  public void loginFormSaysWhetherTheLastLoginFailed() throws Exception {
    WebApp.Answer plain = EmbedMapTest.follow(WebApp.get("map.auth.RedirectToEmbedForm.do"));
    assertTrue(plain.body, plain.body.contains("j_security_check"));
    assertFalse(plain.body, plain.body.contains("Login failed"));
    WebApp.Answer failed = EmbedMapTest.follow(WebApp.get("map.auth.RedirectToNavigatorForm.do?errorCode=cantSeeProject"));
    assertTrue(failed.body, failed.body.contains("Login failed"));
  }
}
