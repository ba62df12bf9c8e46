package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.publish.simple.client.action.CreateRemoteDirAction;
import com.obbelio.publish.simple.client.action.SendFilesAction;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/**
 * The settings pages of a project's author console: each a form that shows the saved settings and
 * saves what the program reads (the navigator's tools, print).
 */
public class SettingsPagesTest {
  private static final String KEY = StringUtil.encode("settings");

  @BeforeClass
  public static void project() throws Exception {
    Project.create("settings", "sam");
    WebApp.addUser("sam", "secret", "Author");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES ('settings', 'title', 'Settings map'),"
          + " ('settings', 'tool.com.obbelio.map.tools.print.client.PrintMapToolInfo.use', 'true'),"
          + " ('settings', 'tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use', 'true')");
    }
  }

  private static String page(String path) throws Exception {
    WebApp.Answer page = WebApp.get(path);
    assertEquals(path + "\n" + page, 200, page.status);
    return page.body;
  }

  /** The link of the page that contains part, relative to the context. */
  private static String link(String page, String part) {
    Matcher href = Pattern.compile("href=\"/kms/([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(page);
    assertTrue(part + " in " + page, href.find());
    return href.group(1).replace("&amp;", "&");
  }

  /** The project's page, from the login, the menu's Projects and All projects. */
  private static WebApp.Answer projectPage() throws Exception {
    WebApp.login("sam", "secret");
    String all = page(WebApp.link(WebApp.get(WebApp.link(WebApp.get("menu.struts.Menu.do"), "Projects")), "All projects"));
    return WebApp.get(link(all.substring(all.indexOf(">Settings map | ")), "ProjectService.jsp"));
  }

  /** The settings page of a tool, from the project's Design and Tools pages. */
  private static String toolPage(String part) throws Exception {
    return page(link(page(WebApp.link(WebApp.get(WebApp.link(projectPage(), "Design")), "Tools")), part));
  }

  /** The navigator of the project, from the menu, for the user logged in. */
  private static String navigator() throws Exception {
    WebApp.Answer nav = WebApp.navigator("Settings map");
    assertEquals(nav.toString(), 200, nav.status);
    return nav.body;
  }

  /** The first value of the attribute named in the navigator's element whose tag starts with start. */
  private static String attribute(String page, String start, String name) {
    Matcher m = Pattern.compile(Pattern.quote(start) + "[^>]* " + name + "=\"([^\"]*)\"").matcher(page);
    assertTrue(start + " " + name + " in " + page, m.find());
    return unescape(m.group(1));
  }

  private static String unescape(String text) {
    return text.replace("&#034;", "\"").replace("&#039;", "'").replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&amp;", "&");
  }

  /**
   * Posts the page's form whose action contains action, its fields as the page shows them but for the
   * changes (name, value; a null value leaves the field out), as a browser does; gives the answer.
   */
  private static WebApp.Answer submit(String page, String action, String... changes) throws Exception {
    Matcher form = Pattern.compile("(?s)<form[^>]* action=\"/kms/([^\"]*" + Pattern.quote(action) + "[^\"]*)\"[^>]*>(.*?)</form>").matcher(page);
    assertTrue(action + " in " + page, form.find());
    Map<String, String> fields = new LinkedHashMap<>();
    Matcher input = Pattern.compile("<input ([^>]*)>|(?s)<select name=\"([^\"]*)\">(.*?)</select>").matcher(form.group(2));
    while (input.find()) {
      if (input.group(2) != null) {
        Matcher option = Pattern.compile("<option(?: value=\"([^\"]*)\")?( selected)?>([^<]*)").matcher(input.group(3));
        while (option.find()) {
          if (option.group(2) != null || !fields.containsKey(input.group(2))) {
            fields.put(input.group(2), unescape(option.group(1) != null ? option.group(1) : option.group(3)));
          }
        }
        continue;
      }
      Map<String, String> attributes = new LinkedHashMap<>();
      Matcher attribute = Pattern.compile("([a-z]+)=\"([^\"]*)\"").matcher(input.group(1));
      while (attribute.find()) {
        attributes.put(attribute.group(1), unescape(attribute.group(2)));
      }
      String type = attributes.getOrDefault("type", "text");
      boolean checked = input.group(1).matches(".*\\schecked\\b.*|^checked\\b.*");
      if (attributes.containsKey("name") && !type.equals("submit") && (checked || !type.matches("checkbox|radio"))) {
        fields.put(attributes.get("name"), attributes.getOrDefault("value", "on"));
      }
    }
    for (int i = 0; i + 1 < changes.length; i += 2) {
      fields.put(changes[i], changes[i + 1]);
    }
    List<String> form2 = new ArrayList<>();
    for (Map.Entry<String, String> field : fields.entrySet()) {
      if (field.getValue() != null) {
        form2.add(field.getKey());
        form2.add(field.getValue());
      }
    }
    return WebApp.post(unescape(form.group(1)), form2.toArray(new String[0]));
  }

  /** The page a saved form leads back to. */
  private static String saved(WebApp.Answer answer) throws Exception {
    assertTrue(answer.toString(), answer.location != null && answer.location.contains("error=ok"));
    return page(WebApp.path(answer.location));
  }

  @Test
  public void theInfoToolsSettingsAreSavedFromItsPage() throws Exception {
    String p = "com.obbelio.map.tools.info.client.InfoMapToolInfo";
    String page = toolPage("InfoMapToolCustomizerInit.do");
    assertTrue(page, page.contains("name=\"" + p + ".hide\" checked>"));
    // a custom window's height below the least is raised to it
    page = saved(submit(page, "servlet/Edit/MapTool/" + KEY, "info.use", "on", p + ".hide", null, p + ".tooltip", "on",
        p + ".window.size", "custom", p + ".window.size.custom.width", "400", p + ".window.size.custom.height", "120"));
    assertTrue(page, page.contains("used: true") && page.contains("name=\"" + p + ".hide\"  >"));
    assertTrue(page, page.contains("<option selected>custom</option>") && page.contains("value=\"400\"") && page.contains("value=\"250\""));
    // the settings that the navigator's info form carries, with the tool's bundle
    JSONObject info = new JSONObject(unescape(navigator().replaceAll("(?s).*InfoToolBean.do\">[^\n]*<span data-config=\"([^\"]*)\">.*", "$1")));
    assertEquals("false", info.getJSONObject("config").get("hide"));
    assertEquals("250", info.getJSONObject("config").get("size_height"));
    assertTrue(info.toString(), info.get("bundle").toString().contains("Information"));
  }

  @Test
  public void theCompassAndScalesReferenceIsSavedFromItsPage() throws Exception {
    String page = toolPage("CompassAndScaleMapToolCustomiserInit.do");
    assertTrue(page, page.contains("<option value=\"-1\" selected>default</option>"));
    String scale = page.replaceAll("(?s).*<option value=\"([^\"-][^\"]*)\">.*", "$1");
    page = saved(submit(page, "servlet/Edit/MapTool/" + KEY, "usecom.obbelio.map.tools.nav.CompassAndScaleMapToolInfo", "true"));
    String before = attribute(navigator(), "<span data-min-resolution", "data-max-resolution");
    page = saved(submit(page, "servlet/Edit/MapTool/" + KEY, "usecom.obbelio.map.tools.nav.CompassAndScaleMapToolInfo", "true",
        "scale", scale));
    assertTrue(page, page.contains("used: true") && page.contains("<option value=\"" + scale + "\" selected>"));
    // the navigator's zoom bar spans the scale reference's range
    assertNotEquals(before, attribute(navigator(), "<span data-min-resolution", "data-max-resolution"));
  }

  @Test
  public void theSearchToolsSettingsAreSavedFromItsPage() throws Exception {
    String name = "com.obbelio.map.tools.search.SearchMapToolInfo";
    String page = toolPage("SearchMapToolCustomizerInit.do");
    // more results than the most asked: the most
    page = saved(submit(page, "servlet/Edit/MapTool/" + KEY, "use." + name, "true", name + ".project.use.hidden", "true",
        name + ".project.results", "300", name + ".project.engine", "lucene"));
    assertTrue(page, page.contains("used: true") && page.contains("name=\"" + name + ".project.results\" value=\"250\""));
    assertTrue(page, page.contains("name=\"" + name + ".project.use.hidden\" value=\"true\" checked>"));
    String search = unescape(navigator().replaceAll("(?s).*<span data-config=\"(\\{displayClass[^\"]*)\">.*", "$1"));
    assertTrue(search, search.contains("basicSearch:true") && search.contains("\"max\"  : \"250\""));
  }

  @Test
  public void theSelectionToolsSettingsAreSavedFromTheirPages() throws Exception {
    for (String tool : new String[] {"Point", "Rectangle", "Radius", "Polygon"}) {
      String page = toolPage("SelectBy" + tool + "Service.jsp");
      page = saved(submit(page, "map.tools.browse.SelectBy" + tool + "Configuration.do", "usecom.obbelio.map.tools.browse.SelectBy" + tool
          + "MapToolInfo", "true", "pop", "pop"));
      assertTrue(tool + page, page.contains("used: true") && page.contains("name=\"pop\" value=\"pop\" checked>"));
    }
    // the navigator's selections choose the layer: the point's and the polygon's forms, the rectangle's form selects in it
    String nav = navigator();
    for (String tool : new String[] {"Point", "Polygon"}) {
      assertTrue(tool + nav, nav.matches("(?s).*action=\"/kms/map.tools.browse.SelectBy" + tool
          + "Tool.do\">(?:(?!</form>).)*name=\"pop\" value=\"pop\"><select name=\"layerID\"><option value=\"1\">.*"));
    }
    // the rectangle over the whole map selects in the layer chosen: both cities, as the navigator's Browse marks them
    WebApp.Answer shown = WebApp.navigator("Settings map");
    submit(shown.body, "SelectByRectangleTool.do", "initialX", "0", "initialY", "0", "lastX", "600", "lastY", "400");
    assertEquals("North South", selected(shown));
    // the radius entered: no choice among the features found; the navigator asks for the radius
    String page = saved(submit(toolPage("SelectByRadiusService.jsp"), "SelectByRadiusConfiguration.do", "mode", "enter_radius"));
    assertTrue(page, page.contains("value=\"enter_radius\" checked>") && page.contains("name=\"pop\" value=\"pop\">"));
    shown = WebApp.navigator("Settings map");
    assertTrue(shown.body, shown.body.contains("radius <input name=\"radius\" size=\"4\"> <select name=\"layerID\">"));
    // 50 km around the north city, 157 pixels above the centre of the map's 600 by 400 pixels
    submit(shown.body, "SelectByRadiusTool.do", "initialX", "300", "initialY", "43", "radius", "50");
    assertEquals("North", selected(shown));
  }

  /** The names of the cities that the Browse of the navigator given marks as selected. */
  private static String selected(WebApp.Answer navigator) throws Exception {
    String table = WebApp.get(WebApp.link(WebApp.get(WebApp.link(navigator, "Browse")), "cities")).body;
    return table.replaceAll("(?s)<tr class=\"selected\"><td>\\d+</td><td>(\\w+)</td>|.", " $1").trim().replaceAll(" +", " ");
  }

  @Test
  public void theRefreshToolsSettingsAreSavedFromItsPage() throws Exception {
    String page = toolPage("RefreshService.jsp");
    page = saved(submit(page, "map.tools.refresh.UpdateRefreshProperties.do", "usecom.obbelio.map.tools.refresh.RefreshMapToolInfo", "true",
        "interval", " 30 "));
    assertTrue(page, page.contains("used: true") && page.contains("name=\"interval\" value=\"30\""));
    String nav = navigator();
    assertTrue(nav, nav.contains("<meta http-equiv=\"refresh\" content=\"30;url=/kms/map.navigator.InitMap.do?mapInstanceKey="));
    // no interval, the button hidden: no automatic refresh, no link
    page = saved(submit(page, "UpdateRefreshProperties.do", "interval", "", "hide", "true"));
    assertTrue(page, page.contains("name=\"hide\" value=\"true\" checked>"));
    nav = navigator();
    assertTrue(nav, !nav.contains("http-equiv=\"refresh\"") && !nav.contains("InitMap.do?mapInstanceKey"));
  }

  @Test
  public void theMapPropertiesSavedAsShownKeepTheImageFormatAndTheMapPrints() throws Exception {
    String design = page(link(projectPage().body, "DesignService.jsp"));
    String page = page(link(design, "MapPropertiesService.jsp"));
    assertTrue(page, page.contains("name=\"imageFormat\" value=\"image/png\""));
    page = saved(submit(page, "UpdateMapProperties/"));
    // the saved change told as text
    assertTrue(page, page.contains("name=\"imageFormat\" value=\"image/png\"") && page.contains("The operation succeeded.") && !page.contains("error: ok"));
    // the navigator's print form
    WebApp.Answer pdf = submit(navigator(), "GeneratePdf.do");
    assertTrue(pdf.toString(), pdf.body.startsWith("%PDF"));
  }

  @Test
  public void theGoogleMapsPageLeadsToTheMapsEmbedding() throws Exception {
    String access = page(link(projectPage().body, "AccessService.jsp"));
    String embed = page(link(page(link(access, "InitGoogleAPI.do")), "EmbedGoogleAPI.do"));
    assertTrue(embed, embed.matches("(?s).*<div id=\"map\" data-zoom=\"[0-9.]+\" data-center=\"10\\.0[0-9]* 20\\.0[0-9]*\".*"));
    // a project that isn't there
    assertTrue(page("map.edit.struts.EmbedGoogleAPI.do?workspaceKey=" + StringUtil.encode("nowhere")).contains("id=\"error\""));
  }

  @Test
  public void thePublisherListsTheSharedTablesItsAppletAsksFor() throws Exception {
    File shared = new File("target/kms-data/workspaces/settings.TAB").getCanonicalFile();
    Files.copy(new File("target/kms-data/workspaces/settings/cities.TAB").toPath(), shared.toPath(), StandardCopyOption.REPLACE_EXISTING);
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", shared.getPath());
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, 'sam', 'use')", shared.getPath());
    }
    WebApp.login("sam", "secret");
    String tables = page("servlet/publisher.server./InfoSharedTables?publisherPage=SharedTables&labelColumn0_name=NAME&labelColumn0_type=Char");
    assertTrue(tables, tables.contains("<li data-path=\"" + shared.getPath() + "\">"));
  }

  @Test
  public void theSimplePublishersAppletPublishesTheProjectItSends() throws Exception {
    WebApp.Answer login = WebApp.get("servlet/com.obbelio.map.publisher.server.PublisherServlet?username=sam&password=secret");
    String page = page(WebApp.path(login.location));
    String frame = page(page.replaceAll("(?s).*<iframe name=\"publisher\"[^>]* src=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&"));
    String base = WebApp.url("");
    assertTrue(frame, frame.contains("code=\"com.obbelio.publish.simple.client.SimplePublisherApplet\""));
    assertTrue(frame, frame.contains("<param name=\"baseHREF\" value=\"" + base + "\">"));

    // the applet's transfer, then at once its check, which publishes the project
    CreateRemoteDirAction folder = new CreateRemoteDirAction(base, "sent.wor");
    folder.execute();
    File local = new File("target/sent");
    Project.files(local, "sent", "400");
    new SendFilesAction(base, Arrays.asList(local.listFiles()), folder.getRemoteDir()).execute();
    String check = page("lic/publish/serverVerification.do?remoteDir=" + URLEncoder.encode(folder.getRemoteDir(), "UTF-8"));
    assertTrue(check, check.endsWith("workspaceKey=" + StringUtil.encode("sent")));
    assertTrue(new File("target/kms-data/workspaces/sent/sent.wor").exists());
  }
}
