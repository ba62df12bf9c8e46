package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The navigator's logout and login form redirects (map.auth.*) end on pages a browser can open. */
public class NavigatorLoginViewsTest {

  @Test
  public void logoutOfTheNavigatorLeadsBackToItsProject() throws Exception {
    String key = Project.key();
    WebApp.logout();
    WebApp.Answer map = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key);
    String instance = map.body.replaceAll("(?s).*mapInstanceKey=([0-9]+).*", "$1");
    WebApp.Answer page = EmbedMapTest.follow(WebApp.get("map.auth.InitNavigatorLogout.do?mapInstanceKey=" + instance));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("map.navigator.GetNavigator.do?workspaceKey=" + key + "\""));
  }

  /** Logs out with the logout tool of the navigator's page, then logs in from the login page; the page the login ends on. */
  private static WebApp.Answer logoutAndLogin(WebApp.Answer navigator, String login) throws Exception {
    Matcher logout = Pattern.compile("href=\"/kms/(ui/base/pub/auth/initNavigatorLogout\\.do\\?mapInstanceKey=[0-9]+)\"").matcher(navigator.body);
    assertTrue(navigator.body, logout.find());
    assertEquals(200, EmbedMapTest.follow(WebApp.get(logout.group(1))).status);
    assertTrue(EmbedMapTest.follow(WebApp.get("ui/base/limited/auth/login.do")).body.contains("j_security_check"));
    return EmbedMapTest.follow(WebApp.post("j_security_check", "j_username", login, "j_password", "secret"));
  }

  @Test
  public void loginAfterTheNavigatorsLogoutGoesBackToItsMap() throws Exception {
    String key = Project.keyFor("viewslogout", "leaver", "tool.com.obbelio.map.tools.auth.LogoutMapToolInfo.use", "true");
    WebApp.addUser("leaver", "secret", "KnownUser");
    WebApp.addUser("stranger", "secret", "KnownUser");
    WebApp.login("leaver", "secret");
    WebApp.Answer map = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key);
    String instance = map.body.replaceAll("(?s).*mapInstanceKey=([0-9]+).*", "$1");
    WebApp.Answer back = logoutAndLogin(map, "leaver");
    assertEquals(back.toString(), 200, back.status);
    assertTrue(back.body, back.body.contains("<img id=\"map\"") && back.body.contains("mapInstanceKey=" + instance + "\""));
    assertEquals(200, WebApp.get("servlet/tools.nav.server./Map?mapInstanceKey=" + instance).status);

    // a user who may not see the project is told so on the login form
    WebApp.Answer refused = logoutAndLogin(back, "stranger");
    assertTrue(refused.toString(), refused.body.contains("Login failed"));
  }

  @Test
  public void loginFormSaysWhetherTheLastLoginFailed() throws Exception {
    WebApp.Answer plain = EmbedMapTest.follow(WebApp.get("map.auth.RedirectToEmbedForm.do"));
    assertTrue(plain.body, plain.body.contains("j_security_check"));
    assertFalse(plain.body, plain.body.contains("Login failed"));
    WebApp.Answer failed = EmbedMapTest.follow(WebApp.get("map.auth.RedirectToNavigatorForm.do?errorCode=cantSeeProject"));
    assertTrue(failed.body, failed.body.contains("Login failed"));
  }

  @Test
  public void wsNavigatorOfAPrivateProjectOpensAfterTheLogin() throws Exception {
    String key = Project.keyFor("viewswsnav", "walker");
    WebApp.addUser("walker", "secret", "KnownUser");
    WebApp.Answer answer = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + key + "&size=small");
    assertTrue(answer.toString(), answer.location != null && WebApp.path(answer.location).startsWith("ui/base/limited/auth/login.do"));
    EmbedMapTest.follow(answer);
    WebApp.Answer page = EmbedMapTest.follow(WebApp.post("j_security_check", "j_username", "walker", "j_password", "secret"));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.matches("(?s).*mapInstanceKey=[0-9]+ </div>.*"));
  }
}
