/*
 * Opens the test project in the navigator at the small size and checks for the page's 525 pixel
 * map width and the cities layer in its list.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class NavigatorTest {
  @Test
  public void opensTheProjectOnAMap() throws Exception {
    Project.map();
    WebApp.Answer page = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + StringUtil.encode(Project.KEY) + "&size=small");
    assertTrue(page.body, page.body.contains("data-width=\"525\""));
    assertTrue(page.body, page.body.contains(">cities</li>"));
  }
}
