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
    String key = Project.keyFor("navdisplay", "navann", "title", "Displayed points", "tool.com.obbelio.map.tools.sigma.SigmaMapToolInfo.use", "true",
        "tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use", "true");
    WebApp.addUser("navann", "secret", "Author");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "navdisplay", "navann", "owner");
    }
    String refused = WebApp.get("map.tools.display.layerDisplayConfigAction.do?workspaceKey=" + key).toString();
    assertTrue(refused, refused.contains("Only the project's owner"));
    try {
      WebApp.login("navann", "secret");
      // the project's page from the menu's Projects and All projects, then its Design's Layers display
      WebApp.Answer form = WebApp.project(">Displayed points | ", "Project", "Design", "Layers display");
      String page = form.body;
      assertTrue(page, page.contains("action=\"/kms/map.tools.display.ToolsLayersSave.do\""));
      assertTrue(page, page.matches("(?s).*<tr><td>points</td>\\s*<td><select name=\"display.tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.layer\\.1\">.*"));
      // saved with Update hiding points: its "Back" shows the form as saved, and Browse still lists the layer
      String sigma = "display.tool.com.obbelio.map.tools.sigma.SigmaMapToolInfo.layer.1";
      WebApp.Answer saved = WebApp.submitAsShown(form, "map.tools.display.ToolsLayersSave.do", sigma, "false");
      assertTrue(saved.body, saved.body.contains("Saved."));
      page = WebApp.get(WebApp.link(saved, "Back")).body;
      assertTrue(page, page.contains("<select name=\"" + sigma + "\"><option value=\"true\">yes</option><option value=\"false\" selected>"));
      assertTrue(WebApp.get(WebApp.link(WebApp.navigator("Displayed points"), "Browse")).body.contains(">points</a>"));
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
