package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.publish.simple.client.action.CreateRemoteDirAction;
import com.obbelio.publish.simple.client.action.ParseProjectAction;
import com.obbelio.publish.simple.client.action.SendFilesAction;
import com.obbelio.test.WebApp;
import com.obbelio.test.nav.MapTest;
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
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", "settings", "title", "Settings map",
          "settings", "tool.com.obbelio.map.tools.print.client.PrintMapToolInfo.use", "true",
          "settings", "tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use", "true");
    }
  }

  private static String page(String path) throws Exception {
    WebApp.Answer page = WebApp.get(path);
    assertEquals(path + "\n" + page, 200, page.status);
    return page.body;
  }

  /** The project's page, from the login, the menu's Projects and All projects. */
  private static WebApp.Answer projectPage() throws Exception {
    WebApp.login("sam", "secret");
    return WebApp.project(">Settings map | ", "Project");
  }

  /** The settings page of a tool, named by its class, from the project's Design and Tools pages: the tool's customize link. */
  private static WebApp.Answer toolPage(String tool) throws Exception {
    WebApp.Answer tools = WebApp.get(WebApp.link(WebApp.get(WebApp.link(projectPage(), "Design")), "Tools"));
    WebApp.Answer page = WebApp.get(WebApp.link(tools, "name=\"tool." + tool + ".use\"", "customize"));
    assertEquals(page.toString(), 200, page.status);
    return page;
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

  /** The page a saved form leads back to. */
  private static WebApp.Answer saved(WebApp.Answer answer) throws Exception {
    assertTrue(answer.toString(), answer.location != null && answer.location.contains("error=ok"));
    WebApp.Answer page = WebApp.get(WebApp.path(answer.location));
    assertEquals(page.toString(), 200, page.status);
    return page;
  }

  @Test
  public void theInfoToolsSettingsAreSavedFromItsPage() throws Exception {
    String p = "com.obbelio.map.tools.info.client.InfoMapToolInfo";
    WebApp.Answer page = toolPage(p);
    assertTrue(page.body, page.body.contains("name=\"" + p + ".hide\" checked>"));
    // a custom window's height below the least is raised to it
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/MapTool/" + KEY, "info.use", "on", p + ".hide", null, p + ".tooltip", "on",
        p + ".window.size", "custom", p + ".window.size.custom.width", "400", p + ".window.size.custom.height", "120"));
    assertTrue(page.body, page.body.contains("used: true") && page.body.contains("name=\"" + p + ".hide\"  >"));
    assertTrue(page.body, page.body.contains("<option selected>custom</option>") && page.body.contains("value=\"400\"") && page.body.contains("value=\"250\""));
    // a width that is not a number is the least
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/MapTool/" + KEY, p + ".window.size.custom.width", "wide"));
    assertTrue(page.body, page.body.contains("value=\"335\"") && !page.body.contains("value=\"wide\""));
    // the settings that the navigator's info form carries, with the tool's bundle
    JSONObject info = new JSONObject(unescape(navigator().replaceAll("(?s).*InfoToolBean.do\">[^\n]*<span data-config=\"([^\"]*)\">.*", "$1")));
    assertEquals("false", info.getJSONObject("config").get("hide"));
    assertEquals("250", info.getJSONObject("config").get("size_height"));
    assertTrue(info.toString(), info.get("bundle").toString().contains("Information"));
  }

  @Test
  public void theOldTooltipToolWithNoInfoToolBecomesTheInfoToolsTooltipAlone() throws Exception {
    // a project saved when the tooltip was a tool of its own, on, and neither info tool chosen
    Project.create("oldtooltip", "sam");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?), (?, ?, ?)", "oldtooltip", "title", "Old tooltip map",
          "oldtooltip", "tool.com.obbelio.map.tools.tooltip.TooltipMapToolInfo.use", "true");
    }
    WebApp.login("sam", "secret");
    String p = "com.obbelio.map.tools.info.client.InfoMapToolInfo";
    WebApp.Answer tools = WebApp.project(">Old tooltip map | ", "Project", "Design", "Tools");
    String page = WebApp.get(WebApp.link(tools, "name=\"tool." + p + ".use\"", "customize")).body;
    // the info tool is used for its tooltip: its box hidden, no window
    assertTrue(page, page.contains("used: true") && page.contains("name=\"" + p + ".tooltip\" checked>"));
    assertTrue(page, page.contains("name=\"" + p + ".hide\" checked>") && page.contains("name=\"" + p + ".window\"  >"));
  }

  @Test
  public void theCompassAndScalesReferenceIsSavedFromItsPage() throws Exception {
    WebApp.Answer page = toolPage("com.obbelio.map.tools.nav.CompassAndScaleMapToolInfo");
    assertTrue(page.body, page.body.contains("<option value=\"-1\" selected>default</option>"));
    String scale = page.body.replaceAll("(?s).*<option value=\"([^\"-][^\"]*)\">.*", "$1");
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/MapTool/" + KEY, "usecom.obbelio.map.tools.nav.CompassAndScaleMapToolInfo", "true"));
    String before = attribute(navigator(), "<span data-min-resolution", "data-max-resolution");
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/MapTool/" + KEY, "usecom.obbelio.map.tools.nav.CompassAndScaleMapToolInfo", "true",
        "scale", scale));
    assertTrue(page.body, page.body.contains("used: true") && page.body.contains("<option value=\"" + scale + "\" selected>"));
    // the navigator's zoom bar spans the scale reference's range
    assertNotEquals(before, attribute(navigator(), "<span data-min-resolution", "data-max-resolution"));
  }

  @Test
  public void theSearchToolsSettingsAreSavedFromItsPage() throws Exception {
    String name = "com.obbelio.map.tools.search.SearchMapToolInfo";
    WebApp.Answer page = toolPage(name);
    // more results than the most asked: the most
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/MapTool/" + KEY, "use." + name, "true", name + ".project.use.hidden", "true",
        name + ".project.results", "300", name + ".project.engine", "lucene"));
    assertTrue(page.body, page.body.contains("used: true") && page.body.contains("name=\"" + name + ".project.results\" value=\"250\""));
    assertTrue(page.body, page.body.contains("name=\"" + name + ".project.use.hidden\" value=\"true\" checked>"));
    String search = unescape(navigator().replaceAll("(?s).*<span data-config=\"(\\{displayClass[^\"]*)\">.*", "$1"));
    assertTrue(search, search.contains("basicSearch:true") && search.contains("\"max\"  : \"250\""));
  }

  @Test
  public void theSelectionToolsSettingsAreSavedFromTheirPages() throws Exception {
    for (String tool : new String[] {"Point", "Rectangle", "Radius", "Polygon"}) {
      WebApp.Answer page = toolPage("com.obbelio.map.tools.browse.SelectBy" + tool + "MapToolInfo");
      page = saved(WebApp.submitAsShown(page, "map.tools.browse.SelectBy" + tool + "Configuration.do", "usecom.obbelio.map.tools.browse.SelectBy" + tool
          + "MapToolInfo", "true", "pop", "pop"));
      assertTrue(tool + page.body, page.body.contains("used: true") && page.body.contains("name=\"pop\" value=\"pop\" checked>"));
    }
    // the navigator's selections choose the layer: the point's and the polygon's forms, the rectangle's form selects in it
    String nav = navigator();
    for (String tool : new String[] {"Point", "Polygon"}) {
      assertTrue(tool + nav, nav.matches("(?s).*action=\"/kms/map.tools.browse.SelectBy" + tool
          + "Tool.do\">(?:(?!</form>).)*name=\"pop\" value=\"pop\"><select name=\"layerID\"><option value=\"1\">.*"));
    }
    // the rectangle over the whole map selects in the layer chosen: both cities, as the navigator's Browse marks them
    WebApp.Answer shown = WebApp.navigator("Settings map");
    WebApp.submitAsShown(shown, "map.tools.browse.SelectByRectangleTool.do", "initialX", "0", "initialY", "0", "lastX", "600", "lastY", "400");
    assertEquals("North South", selected(shown));
    // the radius entered: no choice among the features found; the navigator asks for the radius
    WebApp.Answer page = saved(WebApp.submitAsShown(toolPage("com.obbelio.map.tools.browse.SelectByRadiusMapToolInfo"),
        "map.tools.browse.SelectByRadiusConfiguration.do", "mode", "enter_radius"));
    assertTrue(page.body, page.body.contains("value=\"enter_radius\" checked>") && page.body.contains("name=\"pop\" value=\"pop\">"));
    shown = WebApp.navigator("Settings map");
    assertTrue(shown.body, shown.body.contains("radius <input name=\"radius\" size=\"4\"> <select name=\"layerID\">"));
    // 50 km around the north city, 157 pixels above the centre of the map's 600 by 400 pixels
    WebApp.submitAsShown(shown, "map.tools.browse.SelectByRadiusTool.do", "initialX", "300", "initialY", "43", "radius", "50");
    assertEquals("North", selected(shown));
  }

  /** The names of the cities that the Browse of the navigator given marks as selected. */
  private static String selected(WebApp.Answer navigator) throws Exception {
    String table = WebApp.get(WebApp.link(WebApp.get(WebApp.link(navigator, "Browse")), "cities")).body;
    return table.replaceAll("(?s)<tr class=\"selected\"><td>\\d+</td><td>(\\w+)</td>|.", " $1").trim().replaceAll(" +", " ");
  }

  /**
   * The annotation tool's symbol, resized in the style selector that its Styles page opens, saved from that page: the map's
   * own symbol, as the project stores none.
   */
  @Test
  public void theAnnotationSymbolChosenInTheSelectorIsSaved() throws Exception {
    WebApp.Answer styles = WebApp.get(WebApp.link(toolPage("com.obbelio.map.tools.annotation.AnnotationMapToolInfo"), "Styles"));
    WebApp.Answer selector = WebApp.follow(WebApp.submitAsShown(styles, "map.tools.annotation.ModifyStyle.do", "annotationAction", "symbol"));
    selector = WebApp.follow(WebApp.submit(selector, "map.graphics.SetSymbolSize.do", "symbolSize", "30"));
    styles = WebApp.follow(WebApp.submit(selector, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok"));
    WebApp.Answer page = saved(WebApp.submit(styles, "servlet/Edit/UpdateAnnotation/" + KEY));
    assertTrue(page.body, page.body.contains("name=\"annotationTool.symbol\" value=\"Symbol (58,14680064,30,"));
  }

  /** A tools' preset chosen on the project's Navigator page switches on its tools in the navigator (a project of its own: it turns off the others). */
  @Test
  public void theToolsPresetChosenOnTheNavigatorPageSwitchesOnItsTools() throws Exception {
    Project.create("presets", "sam");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "presets", "title", "Presets map");
    }
    WebApp.login("sam", "secret");
    WebApp.Answer page = WebApp.project(">Presets map | ", "Project", "Design", "Navigator");
    saved(WebApp.submitAsShown(page, "servlet/Edit/UpdateMapToolStatusWithButtonList/" + StringUtil.encode("presets"), "buttonList", "all"));
    // the browse tool, one of all: its table lists the project's cities
    String table = WebApp.get(WebApp.link(WebApp.get(WebApp.link(WebApp.navigator("Presets map"), "Browse")), "cities")).body;
    assertTrue(table, table.contains("North") && table.contains("South"));
  }

  @Test
  public void theRefreshToolsSettingsAreSavedFromItsPage() throws Exception {
    WebApp.Answer page = toolPage("com.obbelio.map.tools.refresh.RefreshMapToolInfo");
    page = saved(WebApp.submitAsShown(page, "map.tools.refresh.UpdateRefreshProperties.do", "usecom.obbelio.map.tools.refresh.RefreshMapToolInfo", "true",
        "interval", " 30 "));
    assertTrue(page.body, page.body.contains("used: true") && page.body.contains("name=\"interval\" value=\"30\""));
    String nav = navigator();
    assertTrue(nav, nav.contains("<meta http-equiv=\"refresh\" content=\"30;url=/kms/map.navigator.InitMap.do?mapInstanceKey="));
    // no interval, the button hidden: no automatic refresh, no link
    page = saved(WebApp.submitAsShown(page, "map.tools.refresh.UpdateRefreshProperties.do", "interval", "", "hide", "true"));
    assertTrue(page.body, page.body.contains("name=\"hide\" value=\"true\" checked>"));
    nav = navigator();
    assertTrue(nav, !nav.contains("http-equiv=\"refresh\"") && !nav.contains("href=\"/kms/map.navigator.InitMap.do?mapInstanceKey"));
  }

  @Test
  public void theOverviewsRatioSavedFromItsPageSizesTheNavigatorsOverview() throws Exception {
    String name = "com.obbelio.map.tools.overview.OverviewMapToolInfo";
    saved(WebApp.submitAsShown(toolPage(name), "map.tools.overview.UpdateOverviewConfig.do", "use" + name, "true", "ratio", "2"));
    String overview = attribute(navigator(), "<input type=\"image\" name=\"overview\"", "src");
    BufferedImage image = MapTest.image(WebApp.get(overview.substring("/kms/".length())));
    // the map's view framed in the middle half of the overview's 150 by 100 pixels: its left side at 37, not at 56 (a quarter)
    assertTrue(MapTest.red(image, 37, 50) > 5);
    assertEquals(0, MapTest.red(image, 56, 50));
  }

  @Test
  public void theZoomAndCentreInEmbedModeMovesTheNavigatorsMap() throws Exception {
    String name = "com.obbelio.map.tools.status.ZoomAndCenterComponentMapToolInfo";
    saved(WebApp.submitAsShown(toolPage(name), "map.tools.status.ZoomAndCenterConfiguration.do", "use" + name, "true", "mode", "embed"));
    WebApp.Answer shown = WebApp.navigator("Settings map");
    // 100 km wide around the north city: it is at the centre of the map's 600 by 400 pixels, the south city out of it
    WebApp.submitAsShown(shown, "map.tools.status.SetZoomAndCenterEmbed.do", "zoom", "100", "centerX", "10", "centerY", "21");
    BufferedImage map = MapTest.map(shown);
    assertTrue(MapTest.red(map, 300, 200) > 10);
    assertEquals(0, MapTest.red(map, 300, 357));
  }

  @Test
  public void theMapPropertiesSavedAsShownKeepTheImageFormatAndTheMapPrints() throws Exception {
    WebApp.Answer page = WebApp.get(WebApp.link(WebApp.get(WebApp.link(projectPage(), "Design")), "Map properties"));
    assertTrue(page.body, page.body.contains("name=\"imageFormat\" value=\"image/png\""));
    page = saved(WebApp.submitAsShown(page, "servlet/Edit/UpdateMapProperties/" + KEY));
    // the saved change told as text
    assertTrue(page.body, page.body.contains("name=\"imageFormat\" value=\"image/png\"") && page.body.contains("The operation succeeded.")
        && !page.body.contains("error: ok"));
    // the navigator's print form
    WebApp.Answer pdf = WebApp.submitAsShown(WebApp.navigator("Settings map"), "map.tools.print.server.GeneratePdf.do");
    assertTrue(pdf.toString(), pdf.body.startsWith("%PDF"));
  }

  @Test
  public void theGoogleMapsPageLeadsToTheMapsEmbedding() throws Exception {
    String embed = page(WebApp.link(WebApp.get(WebApp.link(WebApp.get(WebApp.link(projectPage(), "Deployment")), "Google Maps")), "Embed"));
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
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", shared.getPath(), "sam", "use");
    }
    WebApp.login("sam", "secret");
    String tables = page("servlet/publisher.server./InfoSharedTables?publisherPage=SharedTables&labelColumn0_name=NAME&labelColumn0_type=Char");
    assertTrue(tables, tables.contains("<li data-path=\"" + shared.getPath() + "\">"));
  }

  @Test
  public void theSimplePublishersAppletPublishesTheProjectItSends() throws Exception {
    String page = page("publish.simple.server.InitPublish.do");
    String frame = page(page.replaceAll("(?s).*<iframe name=\"publisher\"[^>]* src=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&"));
    String base = WebApp.url("");
    assertTrue(frame, frame.contains("code=\"com.obbelio.publish.simple.client.SimplePublisherApplet\""));
    assertTrue(frame, frame.contains("<param name=\"baseHREF\" value=\"" + base + "\">"));

    // the applet's parse of a chosen workspace reports a table of a type the server doesn't read, a dollar sign in its name
    File chosen = new File("target/chosen");
    chosen.mkdirs();
    Files.write(new File(chosen, "tile$1.TAB").toPath(), "!table\r\n!version 450\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n  Type TILESERVER\r\n  Fields 1\r\n    ID Integer ;\r\n".getBytes());
    Files.write(new File(chosen, "chosen.wor").toPath(), "!Workspace\r\n!Version 650\r\n!Charset WindowsLatin1\r\nOpen Table \"tile$1.TAB\" As tiles\r\nMap From tiles\r\n".getBytes());
    ParseProjectAction parse = new ParseProjectAction(new File(chosen, "chosen.wor"), null, Locale.ENGLISH);
    parse.execute();
    assertTrue(parse.getProjectInfo().getErrors().toString(), parse.getProjectInfo().getErrors().contains("The server does not read the tables of these types: tile$1.TAB"));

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
