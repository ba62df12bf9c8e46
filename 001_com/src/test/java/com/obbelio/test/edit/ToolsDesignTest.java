/*
 * Checks two things about the navigator page. Saving the tools design as wsnav must make it render
 * with an empty mapInstanceKey. Saving classic afterwards must bring back a numeric key.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class ToolsDesignTest {
  /**
   * Returns the redirect Location of a GET of the save action, with the same transparency
   * parameters on each call.
   */
  private static String design(String type) throws Exception {
    return Project.location("map.edit.design.struts.SaveToolsDesign.do?workspaceKey=" + StringUtil.encode(Project.KEY) + "&type="
        + type + "&transparent=false&transparency=50");
  }

  @Test
  public void theAuthorChoosesTheNavigator() throws Exception {
    Project.map();
    String nav = "map.navigator.wsnav.WSNav.do?workspaceKey=" + StringUtil.encode(Project.KEY) + "&size=small";
    try {
      String to = design("wsnav");
      assertTrue(to, to.endsWith("/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey="
          + StringUtil.encode(Project.KEY) + "&error=ok"));
      // the base navigator draws its map in the page, without a map kept on the server
      WebApp.Answer page = WebApp.get(nav);
      assertTrue(page.body, page.body.contains("mapInstanceKey= </div>"));
    } finally {
      // Restores classic even when an assertion fails, so the check below and later tests see it.
      design("classic");
    }
    WebApp.Answer page = WebApp.get(nav);
    // (?s) lets .* cross the page's line breaks.
    assertTrue(page.body, page.body.matches("(?s).*mapInstanceKey=[0-9]+ </div>.*"));
  }
}
