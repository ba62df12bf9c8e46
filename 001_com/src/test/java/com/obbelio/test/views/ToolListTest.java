package com.obbelio.test.views;

import com.obbelio.test.nav.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The navigator lists the tools that its project uses, found among the server's classes (MapToolInfoFinder). */
public class ToolListTest {

  @Test
  public void navigatorListsTheToolsTheProjectUses() throws Exception {
    String key = Project.keyFor("viewstools", "anonymous", "tool.com.obbelio.map.tools.refresh.RefreshMapToolInfo.use", "true");
    WebApp.Answer page = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + key + "&size=small");
    assertEquals(page.toString(), 200, page.status);
    assertTrue(page.body, page.body.contains("<ul id=\"tools\"><li>refresh</li></ul>"));
  }
}
