package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.test.admin.AdminJobsTest;

/**
 * The author sets up a layer's hotlink and tooltip on the hotlink tool's page; on the navigator, a click on a feature leads to
 * its link (through the proxy that logs the visit), or lists its links, and its tooltip is shown by the navigator's page.
 */
public class HotlinkTest {
  @Test
  public void aClickOnTheNavigatorFollowsTheFeaturesHotlinkAndShowsItsTooltip() throws Exception {
    // the project's cities over a table whose PAGE column holds the north city's page (one of the server's), whose ALT column
    // another page, with spaces around it, for a feature at the north city's point and the south city's one link; a feature
    // listed first at the south city's point has only spaces there
    Project.create("hotlinks", "hal");
    String page = WebApp.url("ui/base/pub/projects/projectList.do"), other = WebApp.url("index.jsp");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "hotlinks", "title", "Hot links");
      WebApp.update(db, "CREATE TABLE HOTLINK_CITIES (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), PAGE VARCHAR(254), ALT VARCHAR(254), X DOUBLE, Y DOUBLE)");
      WebApp.update(db, "INSERT INTO HOTLINK_CITIES VALUES (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?)", 1, "North",
          page, "", 10.0, 21.0, 3, "Harbour", "", " " + other + " ", 10.0, 21.0, 2, "South", "", page, 10.0, 19.0, 0, "Blank", "", " ", 10.0, 19.0);
      WebApp.update(db, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG SELECT SPATIALTYPE, ?, OWNERNAME, SPATIALCOLUMN, DB_X_LL, DB_Y_LL,"
          + " DB_X_UR, DB_Y_UR, COORDINATESYSTEM, SYMBOL, XCOLUMNNAME, YCOLUMNNAME, RENDITIONTYPE, RENDITIONCOLUMN FROM MAPINFO.MAPINFO_MAPCATALOG"
          + " WHERE TABLENAME = ?", "HOTLINK_CITIES", "AUTHOR_CITIES");
    }
    File tab = new File("target/kms-data/workspaces/hotlinks/cities.TAB");
    Files.write(tab.toPath(), new String(Files.readAllBytes(tab.toPath()), StandardCharsets.ISO_8859_1).replace("AUTHOR_CITIES", "HOTLINK_CITIES")
        .replace("Fields 2", "Fields 4").replace("NAME Char (30) ;", "NAME Char (30) ;\r\n    PAGE Char (254) ;\r\n    ALT Char (254) ;").getBytes(StandardCharsets.ISO_8859_1));
    WebApp.addUser("hal", "secret", "Author");
    WebApp.login("hal", "secret");
    // the project's page from the menu's projects, then its design's tools and the hotlink tool's settings
    WebApp.Answer tools = WebApp.project(">Hot links | ", "Project", "Design", "Tools");
    WebApp.Answer settings = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.hotlink.HotLinkMapToolInfo.use\"", "customize"));
    WebApp.Answer saved = WebApp.submit(settings, "map.tools.hotlink.UpdateHotlinkConfiguration.do", "usecom.obbelio.map.tools.hotlink.HotLinkMapToolInfo",
        "true", "hotlink.actif.1", "on", "hotlinkFields.1", "PAGE", "tooltip.actif.1", "on", "tooltip.1", "NAME");
    WebApp.Answer shown = WebApp.get(WebApp.path(saved.location));
    assertTrue(shown.body, shown.body.contains("The operation succeeded.") && shown.body.contains("name=\"tooltip.1\" value=\"NAME\""));

    // the project's view, 400 km (3.8 degrees) wide around (10, 20) on 600 by 400 pixels: North 157 pixels above the centre;
    // its one link is followed at once, through the proxy that logs the visit
    WebApp.Answer map = WebApp.navigator("Hot links");
    WebApp.Answer proxy = WebApp.submit(map, "map.tools.hotlink.SearchFeatureHotlink.do", "cursorX", "300", "cursorY", "43");
    assertTrue(proxy.toString(), WebApp.path(proxy.location).startsWith("map.tools.hotlink.HotlinkProxy.do?"));
    WebApp.Answer visited = WebApp.get(WebApp.path(proxy.location));
    assertEquals(page, visited.location);
    assertTrue(WebApp.follow(visited).body.contains("All projects"));
    assertTrue(AdminJobsTest.operations().contains("<Desc>ViewHotlink</Desc><Caller>hal</Caller><Project>hotlinks</Project><URL>" + page + "</URL>"));
    // an address that is none of the links the search found is not followed
    assertEquals(403, WebApp.get(WebApp.path(proxy.location).replaceAll("url=[^&]*", "url=" + URLEncoder.encode(other, "UTF-8"))).status);
    // the tooltip: the script that the navigator's answer frame runs, with the text it shows
    String tooltip = WebApp.submit(map, "map.tools.hotlink.SearchFeatureTootip.do", "cursorX", "300", "cursorY", "357").body;
    assertTrue(tooltip, tooltip.contains("parent.toolbars.tools[\"hotlink\"].setTooltipLayer(300,357,parent.toolbars.tools[\"hotlink\"],null,null,\"South\");"));

    // a column added to the layer's hotlinks on the same page: the two features at the north city's point have a link each,
    // listed, each through the proxy; the one stored with spaces around it is followed to its page
    WebApp.Answer added = WebApp.submit(shown, "map.tools.hotlink.UpdateHotlink.do", "layerID", "1", "fieldNames", "ALT", "action", "add");
    assertTrue(WebApp.get(WebApp.path(added.location)).body.contains("name=\"hotlinkFields.1\" value=\"PAGE,ALT\""));
    // another author, who doesn't own the project, can neither add nor remove its hotlinks
    WebApp.addUser("ida", "secret", "Author");
    WebApp.login("ida", "secret");
    assertTrue(WebApp.submit(shown, "map.tools.hotlink.UpdateHotlink.do", "layerID", "1", "fieldNames", "NAME", "action", "add").location.contains("error=fail"));
    assertTrue(WebApp.submit(shown, "map.tools.hotlink.UpdateHotlink.do", "layerID", "1", "fieldNames", "PAGE", "action", "remove").location.contains("error=fail"));
    WebApp.login("hal", "secret");
    assertTrue(WebApp.get(WebApp.path(added.location)).body.contains("name=\"hotlinkFields.1\" value=\"PAGE,ALT\""));
    map = WebApp.navigator("Hot links");
    WebApp.Answer links = WebApp.submit(map, "map.tools.hotlink.SearchFeatureHotlink.do", "cursorX", "300", "cursorY", "43");
    assertTrue(links.body, links.body.contains(">" + page + "</a></li>"));
    assertEquals(other, WebApp.get(WebApp.link(links, other)).location);
    // the south city's one link, in the later column, followed at once past the blank value of the feature before it
    WebApp.Answer south = WebApp.submit(map, "map.tools.hotlink.SearchFeatureHotlink.do", "cursorX", "300", "cursorY", "357");
    assertEquals(page, WebApp.get(WebApp.path(south.location)).location);
  }
}
