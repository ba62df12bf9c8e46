package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.test.themes.StyleSelectorTest;

/** A search that an author sets up through the find tool's wizard, then run from the navigator's find window: its results and their pages, a zoom, the mark's style. */
public class FindWizardTest {
  private static String ok(String path) throws Exception {
    WebApp.Answer answer = WebApp.get(path);
    assertEquals(path + " " + answer, 200, answer.status);
    return answer.body;
  }

  @Test
  public void aSearchSetUpByTheAuthorsWizardRunsFromTheNavigatorAndZoomsToAFeatureFoundMarkedInTheStyleChosen() throws Exception {
    String project = Project.keyFor("navfind", "anonymous", "title", "Found places");
    WebApp.addUser("finder", "secret", "Author");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjects (workspaceKey) VALUES (?)", "navfind");
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?)", "navfind", "finder", "owner", "navfind", "finder", "view");
      // its points: the two of the navigator's projects, and eleven more named "east ..." far off its map
      WebApp.update(db, "CREATE TABLE NAVFIND AS (SELECT * FROM NAVPOINTS) WITH DATA");
      for (int i = 3; i <= 13; i++) {
        WebApp.update(db, "INSERT INTO NAVFIND VALUES (?, ?, ?, ?)", i, "east " + i, 10.0, 10.0);
      }
    }
    Path tab = Paths.get("target/kms-data/workspaces/navfind/points.TAB");
    Files.write(tab, new String(Files.readAllBytes(tab), StandardCharsets.ISO_8859_1).replace("NAVPOINTS", "NAVFIND").getBytes(StandardCharsets.ISO_8859_1));
    WebApp.login("finder", "secret");
    // the find tool's settings, from the menu's project page, its Design and Tools pages
    WebApp.Answer tools = WebApp.project(">Found places | ", "Project", "Design", "Tools");
    WebApp.Answer page = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.find.FindMapToolInfo.use\"", "customize"));
    String settings = "ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project;
    // the tool used
    WebApp.Answer saved = WebApp.submitAsShown(page, "map.tools.find.ToolConfig.do", "active", "true");
    assertTrue(saved.location, saved.location.endsWith(settings + "&error=ok"));
    page = WebApp.follow(saved);
    assertTrue(page.body, page.body.contains("used: true"));
    page = WebApp.follow(WebApp.get(WebApp.link(page, "set up")));
    assertTrue(page.body, page.body.contains("name=\"tabName\" value=\"Search\""));
    WebApp.Answer step = WebApp.submitAsShown(page, "map.tools.find.wizard.AdvancedSearchUI.do", "tabName", "Places", "buttonName", "Find them",
        "active", "true", "finnish", "false");
    assertEquals(step.toString(), 302, step.status);
    step = WebApp.submitAsShown(WebApp.follow(step), "map.tools.find.wizard.SelectZoom.do", "zoom", "100", "finnish", "false");
    // the last step: the mark put on a feature found, in blue
    step = WebApp.submitAsShown(WebApp.follow(step), "map.tools.find.wizard.SelectRendition.do", "rendition", "Symbol (35,255,12)",
        "enabledRendition", "true", "finnish", "true");
    assertTrue(step.location, step.location.contains("/ui/base/author/find/ToolConfigService.jsp?workspaceKey=" + project));
    assertTrue(WebApp.follow(step).body.contains("Symbol (35,255,12) (drawn)"));

    // the navigator's Find, in a window of its own whose opener is the navigator
    WebApp.Answer navigator = WebApp.navigator("Found places");
    WebApp.Answer find = WebApp.get(WebApp.link(navigator, "Find"));
    // the search under the tab name and the button that the author set up
    assertTrue(find.body, find.body.contains("target=\"results\">Places") && find.body.contains("<input type=\"submit\" value=\"Find them\"/>"));
    // the search's results, in the find window's results frame, each feature found leading to its zoom in the window's zoom frame
    WebApp.Answer results = WebApp.follow(WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:1", "searchMode", "equals",
        "searchValue", "east"));
    assertTrue(results.body, results.body.contains("<a target=\"zoom\" href=") && results.body.contains(">NAME: east</a>"));
    // the user asks for the author's zoom
    WebApp.Answer options = WebApp.submitAsShown(find, "map.tools.find.UpdateSearchOption.do", "enabledRendition", "true", "zoomActive", "true");
    assertTrue(options.body, options.body.contains("<span id=\"rendition\">Symbol (35,255,12)</span>"));
    assertTrue(WebApp.get(WebApp.link(options, "find")).body.contains("checked/>zoom to 100.0"));
    // the zoom's answer, in the zoom frame: the find window's opener, the navigator, redraws its map
    ok(WebApp.link(results, "NAME: east"));
    assertTrue("the find window has no opener", StyleSelectorTest.opener(navigator.body, "/kms/" + WebApp.link(navigator, "Find")) != null);
    // the feature found is in the middle of the navigator's map, marked in the author's blue; 100 km wide, it shows west too
    BufferedImage image = MapTest.map(navigator);
    assertTrue(MapTest.red(image, image.getWidth() / 2 - image.getWidth() * 89 / 200, image.getHeight() / 2) > 10);
    assertTrue(LayerOptionsTest.pixels(navigator, 300, 200, 0x0000ff) > 10);

    // the mark's style, from the find window's style link: the style selector, the symbol made green, OK; back to find, the same zoom
    WebApp.Answer style = WebApp.follow(WebApp.get(WebApp.link(find, "style")));
    style = WebApp.follow(WebApp.submit(style, "map.graphics.SetSymbolColorRGB.do", "red", "0", "green", "255", "blue", "0"));
    style = WebApp.follow(WebApp.submit(style, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok"));
    assertTrue(style.body, style.body.contains("<span id=\"rendition\">Symbol (35,65280,12)</span>"));
    find = WebApp.get(WebApp.link(style, "find"));
    results = WebApp.follow(WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:1", "searchMode", "equals",
        "searchValue", "east"));
    ok(WebApp.link(results, "NAME: east"));
    assertTrue(LayerOptionsTest.pixels(navigator, 300, 200, 0x00ff00) > 10 && LayerOptionsTest.pixels(navigator, 300, 200, 0x0000ff) == 0);

    // a search with more hits than a page (result.number, 10): the first ten, the next page with the other two, and back
    results = WebApp.follow(WebApp.submit(find, "map.tools.find.AdvancedSearch.do", "fieldsNameSelect", "1:1", "searchMode", "contains",
        "searchValue", "east"));
    assertEquals(results.body, 10, results.body.split(">NAME: east").length - 1);
    WebApp.Answer next = WebApp.follow(WebApp.get(WebApp.link(results, "next")));
    assertEquals(next.body, 2, next.body.split(">NAME: east").length - 1);
    assertTrue(next.body, next.body.contains(">NAME: east 13</a>") && !next.body.contains(">next</a>"));
    assertEquals(results.body, WebApp.follow(WebApp.get(WebApp.link(next, "previous"))).body);

    // set up again, no longer shown; the address search used, its own step set up as not shown too: the find window has neither
    // search, nor their options, nor the link between them
    page = WebApp.follow(WebApp.get(WebApp.link(WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.find.FindMapToolInfo.use\"",
        "customize")), "set up")));
    page = WebApp.follow(WebApp.submitAsShown(page, "map.tools.find.wizard.AdvancedSearchUI.do", "active", null, "finnish", "true"));
    String address = "com.obbelio.map.tools.find.geocoder.AddressSearchElement";
    page = WebApp.follow(WebApp.submitAsShown(page, "map.tools.find.ToolConfig.do", address + "_active", "true"));
    step = WebApp.submit(WebApp.follow(WebApp.get(WebApp.link(page, address + "_active", "set up"))), "map.tools.find.wizard.SetAndRemoveObjectSession.do",
        "finnish", "false");
    WebApp.follow(WebApp.submitAsShown(step, "map.tools.find.geocoder.AddressUI.do", "active", null, "finnish", "true"));
    find = WebApp.get(WebApp.link(WebApp.navigator("Found places"), "Find"));
    assertFalse(find.body, find.body.contains("map.tools.find.AdvancedSearch.do") || find.body.contains("map.tools.find.UpdateSearchOption.do")
        || find.body.contains("map.tools.find.geocoder.AddressSearch.do") || find.body.contains("options</a>"));
  }
}
