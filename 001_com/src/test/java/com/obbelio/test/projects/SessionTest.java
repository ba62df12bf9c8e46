package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class SessionTest {
  /** A map saved as a session is kept as a row and a .WOR, and loads back into a new map. */
  @Test
  public void savesAndLoadsASession() throws Exception {
    Project.create("Saved", "Saved cities", "", 1356998400000L, "anonymous", "view");
    String mapInstanceKey = WebApp.get("servlet/tools.nav.server./GetMapInstanceKey?workspaceKey=5361766564").body.split("\\s+")[0];
    WebApp.Answer saved = WebApp.post("map.session.ui.SaveSessionInfo.do", "mapInstanceKey", mapInstanceKey, "name", "Morning", "description", "");
    assertEquals(saved.toString(), 302, saved.status);
    String sessionId;
    try (Connection c = Project.db(); PreparedStatement st = c.prepareStatement("SELECT sessionInfoId FROM pnsSessionInfo WHERE name = ?")) {
      st.setString(1, "Morning");
      ResultSet rs = st.executeQuery();
      assertTrue(rs.next());
      sessionId = rs.getString(1);
    }
    assertTrue(new File(Project.HOME, "Saved/session/" + sessionId + "/" + sessionId + ".WOR").exists());
    assertEquals(200, WebApp.get("ui/base/pub/session/SessionInfo.jsp?mapInstanceKey=" + mapInstanceKey).status);

    WebApp.Answer loaded = WebApp.post("ui/base/pub/session/loadClientSessionInfo.do", "mapInstanceKey", mapInstanceKey, "sessionId", sessionId);
    assertEquals(loaded.toString(), 200, loaded.status);
    assertTrue(loaded.body, loaded.body.contains("\"xmin\": 8.0859") && loaded.body.contains("\"ymax\": 21.4355"));
    assertFalse(loaded.body.contains("\"mapInstanceKey\": \"" + mapInstanceKey + "\""));
  }
}
