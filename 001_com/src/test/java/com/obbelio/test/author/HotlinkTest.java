package com.obbelio.test.author;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The author sets up a layer's hotlink and tooltip on the hotlink tool's page; the navigator's hotlink tool answers them for a feature clicked. */
public class HotlinkTest {
  /** The first form of the page whose action holds action: its address relative to the context, then its fields as named in the page. */
  private static String form(String page, String action) {
    Matcher m = Pattern.compile("(?s)<form method=\"post\" action=\"/kms/([^\"]*" + Pattern.quote(action) + "[^\"]*)\">(.*?)</form>").matcher(page);
    assertTrue(action + " in " + page, m.find());
    return m.group(1) + "\n" + m.group(2);
  }

  private static String link(String page, String part) {
    Matcher m = Pattern.compile("href=\"[^\"]*?/kms/([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(page);
    assertTrue(part + " in " + page, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  @Test
  public void theAuthorsHotlinkAndTooltipAnswerTheFeatureClickedOnTheNavigator() throws Exception {
    Project.create("hotlinks", "hal");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES ('hotlinks', 'title', 'Hot links')");
    }
    WebApp.addUser("hal", "secret", "Author");
    WebApp.login("hal", "secret");
    String key = StringUtil.encode("hotlinks");
    // the project's page from the menu's projects, then its design's tools and the hotlink tool's settings
    String all = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.get("menu.struts.Menu.do"), "Projects")), "All projects")).body;
    String tools = WebApp.get(link(WebApp.get(link(WebApp.get(link(all, "ProjectService.jsp")).body, "DesignService.jsp")).body,
        "initToolsDesign.do")).body;
    String settings = WebApp.get(link(tools, "hotlink/HotLinkService.jsp")).body;
    String form = form(settings, "UpdateHotlinkConfiguration");
    assertTrue(form, form.contains("name=\"hotlinkFields.1\"") && form.contains("name=\"tooltip.1\""));
    WebApp.Answer saved = WebApp.post(form.split("\n")[0], "workspaceKey", key, "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo", "true",
        "hotlink.actif.1", "on", "hotlinkFields.1", "NAME", "tooltip.actif.1", "on", "tooltip.1", "NAME");
    String shown = WebApp.get(WebApp.path(saved.location)).body;
    assertTrue(shown, shown.contains("The operation succeeded.") && shown.contains("name=\"tooltip.1\" value=\"NAME\""));
    // a column added to the layer's hotlinks on the same page
    WebApp.Answer added = WebApp.post(form(shown, "UpdateHotlink.do").split("\n")[0], "workspaceKey", key, "layerID", "1", "fieldNames", "ID",
        "action", "add");
    assertTrue(WebApp.get(WebApp.path(added.location)).body.contains("name=\"hotlinkFields.1\" value=\"NAME,ID\""));

    // the project's view, 400 km (3.8 degrees) wide around (10, 20) on 600 by 400 pixels: North 157 pixels above the centre
    String map = WebApp.navigator("Hot links").body;
    String hotlink = form(map, "SearchFeatureHotlink");
    String mapKey = hotlink.replaceAll("(?s).*name=\"mapInstanceKey\" value=\"(\\d+)\".*", "$1");
    String links = WebApp.post(hotlink.split("\n")[0], "mapInstanceKey", mapKey, "cursorX", "300", "cursorY", "43").body;
    assertTrue(links, links.contains("<td>North</td><td>North</td><td>1</td>") && !links.contains("South"));
    String tooltip = WebApp.post(form(map, "SearchFeatureTootip").split("\n")[0], "mapInstanceKey", mapKey, "cursorX", "300", "cursorY", "357").body;
    assertTrue(tooltip, tooltip.contains("<td>South</td>") && !tooltip.contains("North"));
  }
}
