package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** A search that an author sets up through the find tool's wizard, then run from the navigator. */
public class FindWizardTest {
  private static String ok(String path) throws Exception {
    WebApp.Answer answer = WebApp.get(path);
    assertEquals(path + " " + answer, 200, answer.status);
    return answer.body;
  }

  @Test
  public void aSearchSetUpByTheAuthorsWizardRunsFromTheNavigator() throws Exception {
    String project = Project.keyFor("navfind", "anonymous", "title", "Found places");
    WebApp.addUser("finder", "secret", "Author");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjects (workspaceKey) VALUES (?)", "navfind");
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, 'owner'), (?, ?, 'view')", "navfind", "finder", "navfind", "finder");
    }
    WebApp.login("finder", "secret");
    // the find tool's settings, from the menu's project page, its Design and Tools pages
    WebApp.Answer all = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.get("menu.struts.Menu.do"), "Projects")), "All projects"));
    WebApp.Answer tools = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.get(WebApp.link(all, ">Found places | ", "Project")), "Design")), "Tools"));
    WebApp.Answer page = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.find.FindMapToolInfo.use\"", "customize"));
    String settings = "ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project;
    // the tool used
    WebApp.Answer saved = WebApp.submitAsShown(page, "map.tools.find.ToolConfig.do", "active", "true");
    assertTrue(saved.location, saved.location.endsWith(settings + "&error=ok"));
    page = WebApp.follow(saved);
    assertTrue(page.body, page.body.contains("used: true"));
    page = WebApp.follow(WebApp.get(WebApp.link(page, "set up")));
    assertTrue(page.body, page.body.contains("name=\"tabName\" value=\"Search\""));
    WebApp.Answer step = WebApp.submitAsShown(page, "map.tools.find.wizard.AdvancedSearchUI.do", "tabName", "Places", "active", "true",
        "finnish", "false");
    assertEquals(step.toString(), 302, step.status);
    step = WebApp.submitAsShown(WebApp.follow(step), "map.tools.find.wizard.SelectZoom.do", "zoom", "100", "finnish", "false");
    // the last step: the mark put on a feature found, in blue
    step = WebApp.submitAsShown(WebApp.follow(step), "map.tools.find.wizard.SelectRendition.do", "rendition", "Symbol (35,255,12)",
        "enabledRendition", "true", "finnish", "true");
    assertTrue(step.location, step.location.contains("/ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project));
    assertTrue(WebApp.follow(step).body.contains("Symbol (35,255,12) (drawn)"));

    // the navigator's Find
    WebApp.Answer find = WebApp.get(WebApp.link(WebApp.navigator("Found places"), "Find"));
    Matcher instance = Pattern.compile("name=\"mapInstanceKey\" value=\"([^\"]+)\"").matcher(find.body);
    assertTrue(find.body, instance.find());
    String key = instance.group(1);
    WebApp.Answer search = WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:1", "searchMode", "equals",
        "searchValue", "east");
    assertTrue(WebApp.follow(search).body.contains("<Hit Value=\"east\" attributeName=\"NAME\"/>"));
    // the user asks for the author's zoom
    WebApp.Answer options = WebApp.submitAsShown(find, "map.tools.find.UpdateSearchOption.do", "enabledRendition", "true", "zoomActive", "true");
    assertTrue(options.body, options.body.contains("<span id=\"rendition\">Symbol (35,255,12)</span>"));
    assertTrue(WebApp.get(WebApp.link(options, "find")).body.contains("checked/>zoom to 100.0"));
    // no page leads to the zoom to a feature found (map.tools.find.ZoomTo.do): asked by its address
    ok("map.tools.find.ZoomTo.do?mapInstanceKey=" + key + "&zoom=50&centerX=0.2&centerY=0.15");
    // the feature found is in the middle of the navigator's map, marked in the author's blue; 100 km wide, it shows west too
    BufferedImage image = MapTest.map(key);
    int x0 = image.getWidth() / 2;
    int y0 = image.getHeight() / 2;
    assertTrue(MapTest.red(image, x0 - image.getWidth() * 89 / 200, y0) > 10);
    int blue = 0;
    for (int y = y0 - 6; y <= y0 + 6; y++) {
      for (int x = x0 - 6; x <= x0 + 6; x++) {
        int rgb = image.getRGB(x, y);
        blue += (rgb & 0xff) > 128 && ((rgb >> 16) & 0xff) < 80 ? 1 : 0;
      }
    }
    assertTrue(blue + " " + MapTest.red(image, x0, y0), blue > 10);
  }
}
