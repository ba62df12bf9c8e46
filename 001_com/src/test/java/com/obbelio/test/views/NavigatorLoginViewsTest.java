package com.obbelio.test.views;

import com.obbelio.test.nav.MapTest;
import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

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
    WebApp.Answer page = WebApp.follow(WebApp.get("map.auth.InitNavigatorLogout.do?mapInstanceKey=" + instance));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("map.navigator.GetNavigator.do?workspaceKey=" + key + "\""));
  }

  /**
   * Logs out with the logout tool of the navigator's page, then logs in from the console: its header's Login link and the
   * login page's form; the page the login ends on.
   */
  private static WebApp.Answer logoutAndLogin(WebApp.Answer navigator, String login) throws Exception {
    assertEquals(200, WebApp.follow(WebApp.get(WebApp.link(navigator, "Log out"))).status);
    WebApp.Answer form = WebApp.follow(WebApp.get(WebApp.link(WebApp.get("map.Header.do"), "Login")));
    return WebApp.follow(WebApp.submit(form, "j_security_check", "j_username", login, "j_password", "secret"));
  }

  @Test
  public void loginAfterTheNavigatorsLogoutGoesBackToItsMap() throws Exception {
    Project.keyFor("viewslogout", "leaver", "title", "Left cities", "tool.com.obbelio.map.tools.auth.LogoutMapToolInfo.use", "true");
    WebApp.addUser("leaver", "secret", "KnownUser");
    WebApp.addUser("stranger", "secret", "KnownUser");
    WebApp.login("leaver", "secret");
    WebApp.Answer map = WebApp.navigator("Left cities");
    String instance = map.body.replaceAll("(?s).*mapInstanceKey=([0-9]+).*", "$1");
    WebApp.Answer back = logoutAndLogin(map, "leaver");
    assertEquals(back.toString(), 200, back.status);
    String src = back.body.replaceAll("(?s).*<img id=\"map\"[^>]* src=\"/kms/([^\"]+)\".*", "$1");
    assertTrue(back.body, src.endsWith("mapInstanceKey=" + instance));
    // the map kept: its image draws the cities, 100 km over its 600 by 400 pixels, 133 pixels left and right of the centre, 100 above
    BufferedImage drawn = ImageIO.read(new ByteArrayInputStream(WebApp.get(src).bytes));
    assertTrue(MapTest.red(drawn, 167, 100) > 10 && MapTest.red(drawn, 433, 100) > 10);
    assertEquals(0, MapTest.red(drawn, 300, 100));

    // a user who may not see the project is told so on the login form
    WebApp.Answer refused = logoutAndLogin(back, "stranger");
    assertTrue(refused.toString(), refused.body.contains("Login failed"));
  }

  @Test
  public void loginFormSaysWhetherTheLastLoginFailed() throws Exception {
    WebApp.Answer plain = WebApp.follow(WebApp.get("map.auth.RedirectToEmbedForm.do"));
    assertTrue(plain.body, plain.body.contains("j_security_check"));
    assertFalse(plain.body, plain.body.contains("Login failed"));
    WebApp.Answer failed = WebApp.follow(WebApp.get("map.auth.RedirectToNavigatorForm.do?errorCode=cantSeeProject"));
    assertTrue(failed.body, failed.body.contains("Login failed"));
  }

  @Test
  public void wsNavigatorOfAPrivateProjectOpensAfterTheLogin() throws Exception {
    String key = Project.keyFor("viewswsnav", "walker");
    WebApp.addUser("walker", "secret", "KnownUser");
    WebApp.Answer answer = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + key + "&size=small");
    assertTrue(answer.toString(), answer.location != null && WebApp.path(answer.location).startsWith("ui/base/limited/auth/login.do"));
    WebApp.Answer page = WebApp.follow(WebApp.submit(WebApp.follow(answer), "j_security_check", "j_username", "walker", "j_password", "secret"));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.matches("(?s).*mapInstanceKey=[0-9]+ </div>.*"));
  }

  @Test
  public void logInFromTheNavigatorsToolIsCompletedByTheLoginPagesOwnForm() throws Exception {
    Project.keyFor("viewslogin", "anonymous", "title", "Guest cities", "tool.com.obbelio.map.tools.auth.AuthenticationMapToolInfo.use", "true");
    WebApp.addUser("guest", "secret", "KnownUser");
    WebApp.logout();
    WebApp.Answer tool = WebApp.get(WebApp.link(WebApp.navigator("Guest cities"), "Log in"));
    WebApp.Answer form = WebApp.follow(WebApp.submit(tool, "map.tools.auth.AuthenticationLogin.do", "j_username", "guest", "j_password", "secret"));
    // the login page's form as shown, with the name and password typed in the navigator
    assertEquals(200, WebApp.follow(WebApp.submitAsShown(form, "j_security_check")).status);
    assertTrue(WebApp.get("map.Header.do").body.contains("guest <a href=\"/kms/servlet/Pub/LogoutUser\""));
    // the session kept the password only until the login page showed it
    assertTrue(WebApp.get("ui/base/pub/auth/Login.jsp").body.contains("name=\"j_password\" value=\"\""));
  }
}
