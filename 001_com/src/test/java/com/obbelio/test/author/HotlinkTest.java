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
    WebApp.addUser("hal", "secret", "Author");
    WebApp.login("hal", "secret");
    String key = StringUtil.encode("hotlinks");
    String settings = WebApp.get(link(WebApp.get("menu.struts.Menu.do?workspaceKey=" + key).body, "hotlink/HotLinkService.jsp")).body;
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

    // the map 6 degrees wide around (10, 20) on 600 by 400 pixels: North at (300, 100)
    String map = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key + "&xmin=7&ymin=18&xmax=13&ymax=22").body;
    String hotlink = form(map, "SearchFeatureHotlink");
    String mapKey = hotlink.replaceAll("(?s).*name=\"mapInstanceKey\" value=\"(\\d+)\".*", "$1");
    String links = WebApp.post(hotlink.split("\n")[0], "mapInstanceKey", mapKey, "cursorX", "300", "cursorY", "100").body;
    assertTrue(links, links.contains("<td>North</td><td>North</td><td>1</td>") && !links.contains("South"));
    String tooltip = WebApp.post(form(map, "SearchFeatureTootip").split("\n")[0], "mapInstanceKey", mapKey, "cursorX", "300", "cursorY", "300").body;
    assertTrue(tooltip, tooltip.contains("<td>South</td>") && !tooltip.contains("North"));
  }
}
