package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;

/** The names and messages the pages show come from the bundles that ship, never a placeholder or a raw key. */
public class BundlesTest {
  private static final String TITLE = "Bundled cities";
  /** A message key shown as text: a word with dots, such as a.b.c, between tags. */
  private static final Pattern RAW_KEY = Pattern.compile(">[^<]*?(?<![/\\w.])([A-Za-z]\\w*(\\.\\w+){2,})\\b[^<]*<");

  @BeforeClass
  public static void project() throws Exception {
    Project.create("bundles", "bea");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "bundles", "title", TITLE);
    }
    WebApp.addUser("bea", "secret", "Author");
  }

  private static WebApp.Answer ok(String path) throws Exception {
    WebApp.Answer page = WebApp.get(path);
    if (page.location != null && page.location.contains("/kms/")) {
      page = WebApp.get(WebApp.path(page.location));
    }
    assertEquals(path + "\n" + page, 200, page.status);
    return page;
  }

  /**
   * Fails where the page shows a bundle's placeholder or a raw key: not a name that the page's form edits (which ends a
   * field's name or value), nor a library's class that the data names (a connection's driver).
   */
  private static void text(String path, WebApp.Answer page) {
    assertFalse(path + "\n" + page.body, page.body.contains("BUNDLE ERROR"));
    Matcher key = RAW_KEY.matcher(page.body.replaceAll("(?s)<(script|textarea).*?</\\1>", ""));
    while (key.find()) {
      assertTrue(path + ": " + key.group(1) + "\n" + page.body, page.body.contains(key.group(1) + "\"") || libraryClass(key.group(1)));
    }
  }

  private static boolean libraryClass(String name) {
    try {
      return !name.startsWith("com.obbelio.") && Class.forName(name, false, BundlesTest.class.getClassLoader()) != null;
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /** The page's links to the pages of the context, as paths. */
  private static List<String> links(WebApp.Answer page) {
    List<String> paths = new ArrayList<>();
    Matcher link = Pattern.compile("<a [^>]*href=\"[^\"]*?/kms/([^\"]+)\"").matcher(page.body);
    while (link.find()) {
      paths.add(link.group(1).replace("&amp;", "&"));
    }
    return paths;
  }

  @Test
  public void theConsoleTheProjectsPagesAndTheNavigatorWithEveryToolInUseShowText() throws Exception {
    WebApp.login("bea", "secret");
    WebApp.Answer menu = ok("menu.struts.Menu.do");
    text("menu", menu);
    WebApp.Answer project = WebApp.project(">" + TITLE + " | ", "Project");
    WebApp.Answer tools = ok(WebApp.link(ok(WebApp.link(project, "Design")), "Tools"));
    assertTrue(tools.body, tools.body.contains("base map: A tiled base map may be added."));

    // every tool in use, by the tools' design form
    String key = tools.body.replaceAll("(?s).*name=\"workspaceKey\" value=\"([^\"]*)\".*", "$1");
    List<String> form = new ArrayList<>(List.of("workspaceKey", key, "type", "classic"));
    Matcher use = Pattern.compile("name=\"(tool\\.[^\"]+\\.use)\"").matcher(tools.body);
    while (use.find()) {
      form.add(use.group(1));
      form.add("true");
    }
    assertTrue(tools.body, form.size() > 80 && tools.body.contains("/kms/map.edit.design.struts.SaveToolsDesign.do\""));
    WebApp.Answer saved = WebApp.post("map.edit.design.struts.SaveToolsDesign.do", form.toArray(new String[0]));
    assertTrue(saved.location, saved.location.endsWith("&error=ok"));

    WebApp.Answer navigator = WebApp.navigator(TITLE);
    assertEquals(navigator.toString(), 200, navigator.status);
    text("navigator", navigator);
    for (String name : new String[] {"Zoom in", "Named views", "Capture the view", "Zoom to the entire layer", "Export to KML", "Thematic map"}) {
      assertTrue(name + " in " + navigator.body, navigator.body.matches("(?s).*[>\\n]" + Pattern.quote(name) + "[<\\n ].*"));
    }
    // the pages the menu and the project's page link, those the project's pages link, and the tools' settings pages
    List<String> pages = links(project);
    pages.addAll(links(menu));
    for (String path : new ArrayList<>(pages)) {
      if (path.startsWith("ui/base/edit/")) {
        pages.addAll(links(ok(path)));
      }
    }
    pages.addAll(links(ok(WebApp.path(saved.location))));
    for (String path : pages) {
      if (!path.contains("Download") && !path.contains("Delete") && !path.contains("Remove")) {
        text(path, ok(path));
      }
    }
  }

  @Test
  public void theAdministratorsConsolePagesShowText() throws Exception {
    WebApp.login("admin", "admin");
    List<String> pages = links(ok("menu.struts.Menu.do"));
    for (String path : new ArrayList<>(pages)) {
      if (path.startsWith("ui/base/pub/admin/") || path.startsWith("ui/base/admin/")) {
        pages.addAll(links(ok(path)));
      }
    }
    for (String path : pages) {
      if (!path.contains("Delete") && !path.contains("Remove") && !path.contains("Logout") && !path.contains("rollback")) {
        text(path, ok(path));
      }
    }
  }
}
