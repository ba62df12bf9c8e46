/*
 * Posts the overview tool's configuration with a ratio padded by spaces and follows the answer to
 * its end page. It checks that page for the project key and the success message. It then reads the
 * stored property row back from the database to check that the ratio was kept without its spaces.
 */
package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The overview tool's configuration (UpdateOverviewConfig) is saved in the project, then its end page says how it went. */
public class OverviewConfigTest {
  /**
   * The tool's fully qualified class name is used twice: as the request parameter name after
   * "use", and as the prefix of the stored property name ".ratio".
   */
  private static final String TOOL = "com.obbelio.map.tools.overview.OverviewMapToolInfo";

  @Test
  public void savesTheTrimmedRatioAndTellsTheOutcome() throws Exception {
    String key = Project.key();
    // "%204%20" decodes to " 4 ", so finding "4" in the database below shows the value was trimmed
    // before it was saved.
    WebApp.Answer page = WebApp.follow(WebApp.get("map.tools.overview.UpdateOverviewConfig.do?workspaceKey=" + key + "&use" + TOOL + "=true&ratio=%204%20"));
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains(key + ":</p>") && page.body.contains("The operation succeeded."));
    try (Connection db = WebApp.database();
        PreparedStatement st = db.prepareStatement("SELECT * FROM pnsProjectsProperties WHERE workspaceKey = ? AND propertyName = ?")) {
      st.setString(1, "navtest");
      st.setString(2, TOOL + ".ratio");
      ResultSet row = st.executeQuery();
      assertTrue(row.next());
      // Column 3 of the SELECT * row is read as the property's value; the assertion message shows
      // what was stored when it isn't "4".
      assertTrue(row.getString(3), "4".equals(row.getString(3)));
    }
  }
}
