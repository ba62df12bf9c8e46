package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.obbelio.test.nav.MapTest;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;

public class SessionTest {
  /**
   * A map saved as a session from the navigator's Sessions link is kept as a row and a .WOR; its load on the Sessions page opens
   * the navigator, in that page's window, on a new map: the session's view.
   */
  @Test
  public void savesAndLoadsASession() throws Exception {
    Project.create("Saved", "Saved cities", "", 1356998400000L, "anonymous", "view");
    try (Connection c = Project.db()) {
      for (String tool : new String[] {"session.SessionInfoMapToolInfo", "nav.client.ZoomInMapToolInfo", "browse.SearchMapToolInfo", "browse.BrowseTableMapToolInfo"}) {
        Project.insert(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "Saved", "tool.com.obbelio.map.tools." + tool + ".use", "true");
      }
    }
    WebApp.Answer navigator = WebApp.navigator("Saved cities");
    // the 600 by 400 map shows North at (300, 44): zoomed in to the rectangle of its top half's middle, North at (300, 88)
    WebApp.submit(navigator, "map.tools.nav.ZoomInTool.do", "initialX", "150", "initialY", "0", "lastX", "450", "lastY", "200");
    // North (ID 1) found by a decimal value, kept as a layer of its own
    WebApp.submitAsShown(WebApp.get(WebApp.link(navigator, "Search")), "servlet/tools.browse.server./SearchTable",
        "searchField", "ID", "searchOperator", "<", "searchValue", "1.5", "searchSelection", "Near");
    WebApp.Answer tool = WebApp.get(WebApp.link(navigator, "Sessions"));
    String mapInstanceKey = tool.body.replaceAll("(?s).*name=\"mapInstanceKey\" value=\"(\\d+)\".*", "$1");
    WebApp.Answer saved = WebApp.submit(tool, "map.session.ui.SaveSessionInfo.do", "name", "Morning", "description", "");
    assertEquals(saved.toString(), 302, saved.status);
    String sessionId;
    try (Connection c = Project.db(); PreparedStatement st = c.prepareStatement("SELECT sessionInfoId FROM pnsSessionInfo WHERE name = ?")) {
      st.setString(1, "Morning");
      ResultSet rs = st.executeQuery();
      assertTrue(rs.next());
      sessionId = rs.getString(1);
    }
    assertTrue(new File(Project.HOME, "Saved/session/" + sessionId + "/" + sessionId + ".WOR").exists());

    WebApp.Answer loaded = load(WebApp.follow(saved));
    assertEquals(loaded.toString(), 200, loaded.status);
    assertFalse(loaded.body, loaded.body.contains("mapInstanceKey=" + mapInstanceKey));
    BufferedImage map = MapTest.map(loaded);
    assertTrue(MapTest.red(map, 300, 88) > 10);
    assertEquals(0, MapTest.red(map, 300, 44));
    // the session's layer of the search, North alone
    String near = WebApp.get(WebApp.link(WebApp.get(WebApp.link(loaded, "Browse")), "Near")).body;
    assertTrue(near, near.contains("<td>North</td>") && !near.contains("<td>South</td>"));
  }

  /**
   * The first session's load on the Sessions page as a browser runs it: its form posted by the page's script, which reads the
   * answer's mapInstanceKey; the navigator that the script then opens in the page's window, at the address it builds.
   */
  private static WebApp.Answer load(WebApp.Answer sessions) throws Exception {
    assertTrue(sessions.body, sessions.body.contains("loadClientSessionInfo.do\" onsubmit=\"return load(this)\""));
    WebApp.Answer answer = WebApp.submit(sessions, "ui/base/pub/session/loadClientSessionInfo.do");
    assertEquals(answer.toString(), 200, answer.status);
    Matcher opens = Pattern.compile("location.href = '([^']+)' \\+ encodeURIComponent\\(JSON.parse\\(answer.responseText\\).mapInstanceKey\\)")
        .matcher(sessions.body);
    assertTrue(sessions.body, opens.find());
    String key = new JSONObject(answer.body).getString("mapInstanceKey");
    return WebApp.get(WebApp.resolve(sessions, opens.group(1) + URLEncoder.encode(key, "UTF-8")));
  }
}
