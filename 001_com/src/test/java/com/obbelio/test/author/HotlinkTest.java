package com.obbelio.test.author;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The author sets up a layer's hotlink and tooltip on the hotlink tool's page; the navigator's hotlink tool answers them for a feature clicked. */
public class HotlinkTest {
  @Test
  public void theAuthorsHotlinkAndTooltipAnswerTheFeatureClickedOnTheNavigator() throws Exception {
    Project.create("hotlinks", "hal");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES ('hotlinks', 'title', 'Hot links')");
    }
    WebApp.addUser("hal", "secret", "Author");
    WebApp.login("hal", "secret");
    // the project's page from the menu's projects, then its design's tools and the hotlink tool's settings
    WebApp.Answer all = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.get("menu.struts.Menu.do"), "Projects")), "All projects"));
    WebApp.Answer tools = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.get(WebApp.link(all, "Project")), "Design")), "Tools"));
    WebApp.Answer settings = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.hotlink.HotLinkMapToolInfo.use\"", "customize"));
    assertTrue(settings.body, settings.body.contains("name=\"hotlinkFields.1\"") && settings.body.contains("name=\"tooltip.1\""));
    WebApp.Answer saved = WebApp.submit(settings, "map.tools.hotlink.UpdateHotlinkConfiguration.do", "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo",
        "true", "hotlink.actif.1", "on", "hotlinkFields.1", "NAME", "tooltip.actif.1", "on", "tooltip.1", "NAME");
    WebApp.Answer shown = WebApp.get(WebApp.path(saved.location));
    assertTrue(shown.body, shown.body.contains("The operation succeeded.") && shown.body.contains("name=\"tooltip.1\" value=\"NAME\""));
    // a column added to the layer's hotlinks on the same page
    WebApp.Answer added = WebApp.submit(shown, "map.tools.hotlink.UpdateHotlink.do", "layerID", "1", "fieldNames", "ID", "action", "add");
    assertTrue(WebApp.get(WebApp.path(added.location)).body.contains("name=\"hotlinkFields.1\" value=\"NAME,ID\""));

    // the project's view, 400 km (3.8 degrees) wide around (10, 20) on 600 by 400 pixels: North 157 pixels above the centre
    WebApp.Answer map = WebApp.navigator("Hot links");
    String links = WebApp.submit(map, "map.tools.hotlink.SearchFeatureHotlink.do", "cursorX", "300", "cursorY", "43").body;
    assertTrue(links, links.contains("<td>North</td><td>North</td><td>1</td>") && !links.contains("South"));
    String tooltip = WebApp.submit(map, "map.tools.hotlink.SearchFeatureTootip.do", "cursorX", "300", "cursorY", "357").body;
    assertTrue(tooltip, tooltip.contains("<td>South</td>") && !tooltip.contains("North"));
  }
}
