package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.obbelio.test.nav.MapTest;
import com.obbelio.test.themes.StyleSelectorTest;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Research sets of the geobase (map.geobase.geocoder.struts.InitMapMarkerResearchSet, SaveMapMarkerResearchSet): made from
 * the folder's Add page with a geocoding server saved as its page shows it, edited from the folder's page, then the find
 * tool's address search set up with it and its own step (map.tools.find.geocoder.AddressUI: the fields asked, their labels), the
 * project's navigator's address search (map.tools.find.geocoder.AddressSearch) geocoding with it, its zoom and its pages; the
 * geocoding server's address list is the test's own.
 */
public class ResearchSetTest {
  private static HttpServer list;

  /** Twelve addresses of one street, the first 0.02 degrees east of the project's point North (10, 20), each next further east. */
  @BeforeClass
  public static void serveAddressList() throws Exception {
    StringBuilder rows = new StringBuilder();
    for (int i = 1; i <= 12; i++) {
      rows.append(100 + i).append(";Rue Principale;Granby;QC;J2G 8C").append(i % 10).append(";CAN;").append(10 + 0.02 * i).append(";20;EPSG:4326\n");
    }
    byte[] bytes = rows.toString().getBytes(StandardCharsets.UTF_8);
    list = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    list.createContext("/addresses.txt", exchange -> {
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
    list.start();
  }

  @AfterClass
  public static void stopAddressList() {
    list.stop(0);
  }

  @After
  public void logout() throws Exception {
    Data.logout();
  }

  @Test
  public void aServerSavedAsShownGivesAResearchSetThatTheNavigatorsAddressSearchGeocodesWith() throws Exception {
    WebApp.Answer folder = Data.folderPage("gbresearch");
    // the menu's Geocoding page, its New server saved as shown
    WebApp.Answer server = WebApp.get(WebApp.link(WebApp.menuPage("Geocoding"), "New server"));
    WebApp.Answer made = WebApp.submitAsShown(server, "map.server.geocoder.struts.UpdateServer.do", "serverName", "City list",
        "serverURL", "http://127.0.0.1:" + list.getAddress().getPort() + "/addresses.txt");
    assertTrue(made.body, made.body.contains("Saved: City list"));

    // the research set: the folder's Add page, the server chosen as the page offers it, a region of its list
    WebApp.Answer add = WebApp.get(WebApp.link(folder, "Add a folder or a table"));
    WebApp.Answer page = WebApp.get(WebApp.path(WebApp.get(WebApp.link(add, "A research set")).location));
    page = WebApp.get(WebApp.link(page, "City list"));
    WebApp.Answer saved = WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "towns",
        "maxCandidate", "5", "selectedRegions", "CAN:QC");
    assertTrue(saved.body, saved.body.contains("Research set towns saved in Projects Files/" + Data.PROJECT));
    // a second set, of all the candidates, that the find tool's set-up chooses the second time
    assertTrue(WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "cities", "maxCandidate", "ALL",
        "selectedRegions", "CAN:QC").body.contains("Research set cities saved"));
    // a name that no file of the folder can take is refused, not told saved
    assertTrue(WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "towns/2024", "maxCandidate", "5",
        "selectedRegions", "CAN:QC").body.contains("The operation failed."));
    File file = new File(Data.project(), "towns.ssd");
    String set = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(set, set.contains("<maxCandidates>5</maxCandidates>"));
    // the folder's row of the research set: its edit link opens it
    page = WebApp.get(WebApp.path(WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/towns.ssd\"", "edit")).location));
    assertTrue(page.body, page.body.contains("name=\"maxCandidate\" value=\"5\""));
    assertTrue(page.body, page.body.contains("<option value=\"CAN:QC\" selected>"));
    WebApp.submit(page, "map.geobase.geocoder.struts.SaveMapMarkerResearchSet.do", "serverName", "towns", "maxCandidate", "1");
    set = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    assertTrue(set, set.contains("<maxCandidates>1</maxCandidates>"));

    // the find tool of the project, from its Design and Tools pages: the address search set up with the research set
    WebApp.Answer tools = WebApp.project(">" + Data.PROJECT + " | ", "Project", "Design", "Tools");
    WebApp.Answer find = WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.find.FindMapToolInfo.use\"", "customize"));
    String address = "com.obbelio.map.tools.find.geocoder.AddressSearchElement";
    WebApp.Answer wizard = WebApp.follow(WebApp.get(WebApp.link(find, address + "_active", "set up")));
    wizard = choose(wizard, "towns.ssd");
    // next: the address search's own step, its fields' labels and those asked (the street and the town under the project's words,
    // the postal code left out), the zoom step (5 km), then the mark's step (a blue mark, not drawn)
    WebApp.Answer step = WebApp.submit(wizard, "map.tools.find.wizard.SetAndRemoveObjectSession.do", "finnish", "false");
    step = WebApp.follow(WebApp.submitAsShown(step, "map.tools.find.geocoder.AddressUI.do", "address", "Street", "addressActive", "true",
        "city", "Town", "cityActive", "true", "provinceActive", "true", "countryActive", "true", "finnish", "false"));
    step = WebApp.follow(WebApp.submitAsShown(step, "map.tools.find.wizard.SelectZoom.do", "zoom", "5", "finnish", "false"));
    find = WebApp.follow(WebApp.submitAsShown(step, "map.tools.find.wizard.SelectRendition.do", "rendition", "Symbol (35,255,14)",
        "enabledRendition", null, "finnish", "true"));
    assertTrue(WebApp.follow(WebApp.submitAsShown(find, "map.tools.find.ToolConfig.do", "active", "true", address + "_active", "true"))
        .body.contains("used: true"));
    // set up again: its own step shows what it saved
    wizard = WebApp.follow(WebApp.get(WebApp.link(find, address + "_active", "set up")));
    step = WebApp.submit(wizard, "map.tools.find.wizard.SetAndRemoveObjectSession.do", "finnish", "false");
    assertTrue(step.body, step.body.contains("value=\"true\" checked> shown") && step.body.contains("name=\"address\" value=\"Street\""));

    // the navigator's Find: the address search, in the research set's region, finds one of the street's twelve addresses
    WebApp.Answer navigator = WebApp.navigator(Data.PROJECT);
    find = WebApp.get(WebApp.link(navigator, "Find"));
    assertTrue(find.body, find.body.contains("<option value=\"CAN:QC\">"));
    assertTrue(find.body, find.body.contains("<label>Street <input type=\"text\" name=\"address\"/></label> <label>Town <input"));
    assertFalse(find.body, find.body.contains("name=\"postalCode\""));
    // the address search's options, from the find window's link: the set-up's zoom kept, the mark drawn, its style made green
    WebApp.Answer options = WebApp.get(WebApp.link(find, "address options"));
    assertTrue(options.body, options.body.contains("checked/>zoom to 5.0"));
    options = WebApp.submitAsShown(options, "map.tools.find.UpdateSearchOption.do", "enabledRendition", "true");
    WebApp.Answer style = WebApp.follow(WebApp.get(WebApp.link(WebApp.get(WebApp.link(options, "find")), "style")));
    style = WebApp.follow(WebApp.submit(style, "map.graphics.SetSymbolColorRGB.do", "red", "0", "green", "255", "blue", "0"));
    find = WebApp.get(WebApp.link(WebApp.follow(WebApp.submit(style, "map.graphics.RemoveStyleObjects.do", "buttonAction", "ok")), "find"));
    // another project's find window, its address search set up with neither zoom nor mark, opened before this window's search
    com.obbelio.test.nav.Project.keyFor("gbsecond", "anonymous", "title", "Second cities", "tool.com.obbelio.map.tools.find.FindMapToolInfo.use", "true");
    WebApp.get(WebApp.link(WebApp.navigator("Second cities"), "Find"));
    WebApp.Answer found = WebApp.follow(WebApp.submitAsShown(find, "map.tools.find.geocoder.AddressSearch.do", "address", "Rue Principale",
        "city", "Granby"));
    // that window opened once more, after the search: the zoom from this window's list keeps this window's options
    WebApp.get(WebApp.link(WebApp.navigator("Second cities"), "Find"));
    // the one address found (the research set's maximum), in the results frame, leads to its zoom: the navigator's map, 5 km wide,
    // centred on the address, marked in green there, shows the point North 0.02 degrees (2.1 km) west
    assertEquals(found.body, 2, found.body.split("target=\"zoom\"").length);
    assertEquals(200, WebApp.get(WebApp.link(found, "101 Rue Principale, Granby, QC J2G8C1")).status);
    BufferedImage image = MapTest.map(navigator);
    int x = image.getWidth() / 2, y = image.getHeight() / 2;
    assertTrue(StyleSelectorTest.pixels(image.getSubimage(x - 6, y - 6, 13, 13), 0x00ff00) > 10);
    assertTrue(MapTest.red(image, x - image.getWidth() * 418 / 1000, y) > 10);

    // set up again: the other set chosen, the province no longer asked, finished on the address search's own step; the settings
    // list the set chosen, and the navigator's address search, in the set's first region, finds the street's twelve addresses: the
    // first ten, the next page with the other two, and back
    wizard = WebApp.follow(WebApp.get(WebApp.link(WebApp.get(WebApp.link(tools, "name=\"tool.com.obbelio.map.tools.find.FindMapToolInfo.use\"",
        "customize")), address + "_active", "set up")));
    step = WebApp.submit(choose(wizard, "cities.ssd"), "map.tools.find.wizard.SetAndRemoveObjectSession.do", "finnish", "false");
    WebApp.Answer settings = WebApp.follow(WebApp.submitAsShown(step, "map.tools.find.geocoder.AddressUI.do", "provinceActive", null, "finnish", "true"));
    assertTrue(settings.body, settings.body.contains(Data.PROJECT + "/cities.ssd") && !settings.body.contains("towns.ssd"));
    navigator = WebApp.navigator(Data.PROJECT);
    find = WebApp.get(WebApp.link(navigator, "Find"));
    // the mark drawn, by the address search's options
    find = WebApp.get(WebApp.link(WebApp.submitAsShown(WebApp.get(WebApp.link(find, "address options")), "map.tools.find.UpdateSearchOption.do",
        "enabledRendition", "true"), "find"));
    found = WebApp.follow(WebApp.submitAsShown(find, "map.tools.find.geocoder.AddressSearch.do", "address", "Rue Principale", "city", "Granby"));
    assertEquals(found.body, 10, found.body.split(" Rue Principale, Granby").length - 1);
    WebApp.Answer next = WebApp.follow(WebApp.get(WebApp.link(found, "next")));
    assertEquals(next.body, 2, next.body.split(" Rue Principale, Granby").length - 1);
    assertTrue(next.body, next.body.contains(">112 Rue Principale, Granby, QC J2G8C2</a>") && !next.body.contains(">next</a>"));
    assertEquals(found.body, WebApp.follow(WebApp.get(WebApp.link(next, "previous"))).body);
    // the zoom to an address of the next page, with the search's options: marked in blue
    assertEquals(200, WebApp.get(WebApp.link(next, "112 Rue Principale, Granby, QC J2G8C2")).status);
    image = MapTest.map(navigator);
    assertTrue(StyleSelectorTest.pixels(image.getSubimage(x - 6, y - 6, 13, 13), 0x0000ff) > 10);
  }

  /** The research set named, chosen in the project's folder through the file dialog that the find tool's set-up opens: its step. */
  private static WebApp.Answer choose(WebApp.Answer wizard, String set) throws Exception {
    WebApp.Answer dialog = WebApp.follow(WebApp.submit(wizard, "map.tools.find.wizard.OpenFileDialog.do"));
    dialog = WebApp.follow(WebApp.get(WebApp.link(dialog, Data.PROJECT + "/")));
    WebApp.Answer exit = WebApp.get(WebApp.path(WebApp.submit(dialog, "servlets.ui.fd.struts.Accept.do", "nodes", set).location));
    wizard = WebApp.submit(exit, "ui/base/author/find/wizard/selectSSDAction.do");
    assertTrue(wizard.body, wizard.body.contains(set + "\" readonly>"));
    return wizard;
  }
}
