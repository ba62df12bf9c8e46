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
        "tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use", "true", "tool.com.obbelio.map.tools.find.FindMapToolInfo.use", "true",
        "tool.com.obbelio.map.tools.browse.SelectByRectangleMapToolInfo.use", "true", "tool.com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.use", "true");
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
      assertTrue(page, page.matches("(?s).*<tr><td>points</td><td><input type=\"text\" name=\"display.layer.1.alias\" value=\"\"></td>\\s*"
          + "<td><select name=\"display.tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.layer\\.1\">.*"));
      assertTrue(page, page.contains("<td>Y</td><td><input type=\"text\" name=\"display.layer.1.field.Y.alias\" value=\"\"></td>"));
      // saved with Update hiding column X, the layer's alias typed, its column Y's too and its columns ID (the key) and NAME hidden from
      // Find: its "Back" shows the form as saved, Browse still lists the layer, Find lists Y under the aliases alone and its results
      // too, each with its hits, Update sums the selection's Y under the layer's alias, and the Layers page names the layer so
      String sigma = "display.tool.com.obbelio.map.tools.sigma.SigmaMapToolInfo.layer.1.X";
      String findName = "display.tool.com.obbelio.map.tools.find.FindMapToolInfo.layer.1.NAME";
      WebApp.Answer saved = WebApp.submitAsShown(form, "map.tools.display.ToolsLayersSave.do", sigma, "false", "display.layer.1.alias", "Stations",
          "display.layer.1.field.Y.alias", "Latitude", findName, "false", "display.tool.com.obbelio.map.tools.find.FindMapToolInfo.layer.1.ID", "false");
      assertTrue(saved.body, saved.body.contains("Saved."));
      page = WebApp.get(WebApp.link(saved, "Back")).body;
      assertTrue(page, page.contains("<select name=\"" + sigma + "\"><option value=\"true\">yes</option><option value=\"false\" selected>"));
      assertTrue(page, page.contains("<select name=\"" + findName + "\"><option value=\"true\">yes</option><option value=\"false\" selected>"));
      WebApp.Answer navigator = WebApp.navigator("Displayed points");
      assertTrue(WebApp.get(WebApp.link(navigator, "Browse")).body.contains(">points</a>"));
      WebApp.Answer find = WebApp.get(WebApp.link(navigator, "Find"));
      assertTrue(find.body, find.body.contains("value=\"1:1\"/>Stations.Latitude</label>") && !find.body.contains(".NAME<")
          && !find.body.contains(".ID<") && !find.body.contains("points."));
      String results = WebApp.follow(WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:1", "searchMode", "equals",
          "searchValue", "0.15")).body;
      assertTrue(results, results.contains("<h3>Stations</h3>") && results.split(">Latitude: 0.15</a>").length == 3 && !results.contains("east"));
      // X, the first of the columns Find shows, is searched as X, not as the table's first column (the integer key ID)
      results = WebApp.follow(WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:0", "searchMode", "equals",
          "searchValue", "-0.2")).body;
      assertTrue(results, results.split(">X: -0.2</a>").length == 2 && !results.contains("X: 0.2"));
      WebApp.submit(navigator, "map.tools.browse.SelectByRectangleTool.do", "initialX", "100", "initialY", "50", "lastX", "500", "lastY", "150");
      String sums = WebApp.get(WebApp.link(navigator, "Update")).body;
      assertTrue(sums, sums.contains("<p>Stations: <span id=\"records\">2</span>") && sums.contains("<td>Y</td>") && !sums.contains("<td>X</td>"));
      assertTrue(WebApp.get(WebApp.link(navigator, "Layers")).body.contains("\nStations <input type=\"submit\" value=\"hide\">"));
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
