package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The tools' settings an author reaches for a project: which layers each tool shows, and the login tool of the navigator. */
public class DisplaySettingsTest {
  @Test
  public void ownerSeesEachLayerByToolAndOthersAreRefused() throws Exception {
    String key = Project.keyFor("navdisplay", "navann", "title", "Displayed points", "tool.com.obbelio.map.tools.sigma.SigmaMapToolInfo.use", "true");
    WebApp.addUser("navann", "secret", "Author");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "navdisplay", "navann", "owner");
    }
    String refused = WebApp.get("map.tools.display.layerDisplayConfigAction.do?workspaceKey=" + key).toString();
    assertTrue(refused, refused.contains("Only the project's owner"));
    try {
      WebApp.login("navann", "secret");
      // the project's page from the menu's Projects and All projects, then its Design's Layers display
      String page = WebApp.project(">Displayed points | ", "Project", "Design", "Layers display").body;
      assertTrue(page, page.contains("action=\"/kms/map.tools.display.ToolsLayersSave.do\""));
      assertTrue(page, page.matches("(?s).*<tr><td>points</td>\\s*<td><select name=\"display.tool.com.obbelio.map.tools.sigma.SigmaMapToolInfo.layer\\.1\">.*"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void loginToolLeadsToTheServersLogin() throws Exception {
    WebApp.Answer sent = WebApp.post("map.tools.auth.AuthenticationLogin.do", "j_username", "someone", "j_password", "pw");
    assertEquals(sent.toString(), 302, sent.status);
    assertTrue(sent.location, sent.location.contains("/kms/ui/base/limited/auth/login.do"));
  }
}
