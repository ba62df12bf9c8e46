package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The classic navigator's page and the tools' pages that its links open, as a user reaches them. */
public class NavigatorToolsTest {
  private static final String[] TOOLS = {"legend.client.ShowLegendMapToolInfo", "layers.client.LayersDialogMapToolInfo",
      "browse.AddLayerMapToolInfo", "find.FindMapToolInfo", "auth.AuthenticationMapToolInfo", "session.SessionInfoMapToolInfo",
      "sigma.SigmaMapToolInfo", "help.HelpMapToolInfo", "browse.BrowseTableMapToolInfo", "browse.SearchMapToolInfo"};

  /** The navigator's page of a project that shows the tools above. */
  private static WebApp.Answer navigator() throws Exception {
    List<String> properties = new ArrayList<>();
    for (String tool : TOOLS) {
      properties.add("tool.com.obbelio.map.tools." + tool + ".use");
      properties.add("true");
    }
    String key = Project.keyFor("navtools", "anonymous", properties.toArray(new String[0]));
    WebApp.Answer page = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + key);
    assertEquals(page.toString(), 200, page.status);
    return page;
  }

  /** The link of the navigator's page named text, relative to the context. */
  private static String link(WebApp.Answer page, String text) {
    Matcher m = Pattern.compile("<a href=\"/kms/([^\"]+)\">" + text + "</a>").matcher(page.body);
    assertTrue(text + " in " + page.body, m.find());
    return m.group(1).replace("&amp;", "&");
  }

  private static String ok(String path) throws Exception {
    WebApp.Answer answer = WebApp.get(path);
    assertEquals(path + " " + answer, 200, answer.status);
    return answer.body;
  }

  private static String mapKey(WebApp.Answer page) {
    return page.body.replaceAll("(?s).*<img id=\"map\"[^>]*mapInstanceKey=(\\d+).*", "$1");
  }

  @Test
  public void eachToolOfTheProjectOpensItsPageFromTheNavigator() throws Exception {
    WebApp.Answer page = navigator();
    String key = mapKey(page);
    assertTrue(ok(link(page, "Legend")).contains("/servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&amp;layerID="));
    // a plain layer has no legend of its own: its image is empty, not an error
    WebApp.Answer image = WebApp.get("servlet/tools.legend.server./GetLegendImage?mapInstanceKey=" + key + "&layerID=1");
    assertEquals(image.toString(), 200, image.status);
    assertTrue(ok(link(page, "Layers")).contains("points <input type=\"submit\" value=\"hide\">"));
    assertTrue(ok(link(page, "Find")).contains("action=\"../../../../map.tools.find.AdvancedSearch.do\""));
    assertTrue(ok(link(page, "Log in")).contains("action=\"/kms/map.tools.auth.AuthenticationLogin.do\""));
    assertTrue(ok(link(page, "Sessions")).contains("action=\"/kms/map.session.ui.SaveSessionInfo.do\""));
    assertTrue(ok(link(page, "Update")).contains("no selection"));
    assertTrue(ok(link(page, "Help")).contains("<dt>Legend</dt>"));
    assertTrue(ok(link(page, "Browse")).contains(">points</a>"));
    assertTrue(ok(link(page, "Search")).contains("<option>NAME</option>"));
    assertTrue(ok(link(page, "Add layer")).contains("map.tools.addlayer.OpenAddTableWindow.do?mapInstanceKey=" + key));
  }

  @Test
  public void layersPageHidesALayer() throws Exception {
    String key = mapKey(navigator());
    WebApp.Answer hidden = WebApp.post("map.tools.layers.VisibleUpdate.do", "mapInstanceKey", key, "layerID", "1", "visible", "false");
    assertEquals(hidden.toString(), 200, hidden.status);
    assertTrue(ok("ui/base/layers/LayerControl.jsp?mapInstanceKey=" + key).contains("points <input type=\"submit\" value=\"show\">"));
    assertEquals(0, MapTest.red(MapTest.map(key), 178, 133));
  }
}
