package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The names and messages the pages show come from the bundles that ship, never a placeholder. */
public class BundlesTest {
  private static final String KEY = StringUtil.encode("bundles");

  @BeforeClass
  public static void project() throws Exception {
    Project.create("bundles", "bea");
    WebApp.addUser("bea", "secret", "Author");
    WebApp.login("bea", "secret");
  }

  @Test
  public void theNavigatorOfAProjectWithEveryToolInUseNamesEachTool() throws Exception {
    String design = WebApp.get("ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=" + KEY).body;
    List<String> form = new ArrayList<>(List.of("workspaceKey", KEY, "type", "classic"));
    Matcher use = Pattern.compile("name=\"(tool\\.[^\"]+\\.use)\"").matcher(design);
    while (use.find()) {
      form.add(use.group(1));
      form.add("true");
    }
    assertTrue(design, form.size() > 80);
    WebApp.Answer saved = WebApp.post("map.edit.design.struts.SaveToolsDesign.do", form.toArray(new String[0]));
    assertTrue(saved.location, saved.location.endsWith("&error=ok"));

    WebApp.Answer navigator = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + KEY);
    assertEquals(navigator.toString(), 200, navigator.status);
    assertFalse(navigator.body, navigator.body.contains("BUNDLE ERROR"));
    for (String name : new String[] {"Zoom in", "Named views", "Capture the view", "Zoom to the entire layer", "Export to KML", "Thematic map"}) {
      assertTrue(name + " in " + navigator.body, navigator.body.contains("\n" + name + "\n") || navigator.body.contains(">" + name + "</a>"));
    }
    String menu = WebApp.get("menu.struts.Menu.do?workspaceKey=" + KEY).body;
    assertFalse(menu, menu.contains("BUNDLE ERROR"));
    // the project's page of the menu opens its map
    String project = WebApp.get("ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + KEY).body;
    assertTrue(menu, menu.contains("/kms/ui/base/pub/edit/ProjectService.jsp?workspaceKey=" + KEY + "\">bundles<"));
    Matcher map = Pattern.compile("href=\"/kms/([^\"]*WSNav[^\"]*)\">Map<").matcher(project);
    assertTrue(project, map.find());
    WebApp.Answer base = WebApp.get(map.group(1).replace("&amp;", "&"));
    assertEquals(base.toString(), 200, base.status);
    assertFalse(base.body, base.body.contains("BUNDLE ERROR"));
    // the tools' settings pages that the menu links name their tool
    Matcher link = Pattern.compile("href=\"http://[^/]+/kms/([^\"]*/design/[^\"]*)\">([^<]*)<").matcher(menu);
    while (link.find()) {
      WebApp.Answer settings = WebApp.get(link.group(1).replace("&amp;", "&"));
      assertFalse(settings.body, settings.body.contains("BUNDLE ERROR"));
    }
  }
}
