/*
 * Exercises the navigator's auth pages over HTTP, chasing redirects with EmbedMapTest.follow.
 * Logging out of an opened map must lead to a page that links back to its project. The login form
 * shows Login failed with errorCode=cantSeeProject and not without it. The small WSNav view of a
 * private project redirects to the login page and opens after credentials are posted.
 */
package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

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
    WebApp.logout();
    WebApp.Answer map = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key);
    // (?s) lets .* span lines, and the greedy leading .* makes the capture take the digits of the
    // last mapInstanceKey= in the body.
    String instance = map.body.replaceAll("(?s).*mapInstanceKey=([0-9]+).*", "$1");
    WebApp.Answer page = EmbedMapTest.follow(WebApp.get("map.auth.InitNavigatorLogout.do?mapInstanceKey=" + instance));
    assertEquals(page.toString(), 200, page.status);
    // The trailing quote in the expected text makes the project key end exactly there, inside an
    // attribute value.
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

  @Test
  public void wsNavigatorOfAPrivateProjectOpensAfterTheLogin() throws Exception {
    String key = Project.keyFor("viewswsnav", "walker");
    WebApp.addUser("walker", "secret", "KnownUser");
    WebApp.Answer answer = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + key + "&size=small");
    assertTrue(answer.toString(), answer.location != null && WebApp.path(answer.location).startsWith("ui/base/limited/auth/login.do"));
    // Loads the login form before posting the credentials; its answer is not checked.
    EmbedMapTest.follow(answer);
    WebApp.Answer page = EmbedMapTest.follow(WebApp.post("j_security_check", "j_username", "walker", "j_password", "secret"));
    assertEquals(page.toString(), 200, page.status);
    // The page must show a numeric map instance key followed by a space and a closing div, such as
    // mapInstanceKey=17 </div>.
    assertTrue(page.body, page.body.matches("(?s).*mapInstanceKey=[0-9]+ </div>.*"));
  }
}
