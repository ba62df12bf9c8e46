/*
 * Tests the WMS client: registering outside servers, turning their layers into geobase tables, the
 * WMSProxy and deleting servers. A JDK HttpServer on a free local port, started once for the
 * class, plays the outside server. It answers GetMap with fixed bytes and any other request with
 * capabilities whose root element and version come from the path after /wms/. The handler thread
 * appends each request's query and Authorization header to REQUESTS, so every access synchronizes
 * on it. register clears the list first, so a test sees only its own requests. Tables are checked
 * by reading the .TAB and .xml files written into the project folder.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Registering an outside WMS server (map.wms.in.struts.UpdateServer): the server is asked for its
 * capabilities, here from a tiny WMS on localhost that answers with the version its path names
 * (/wms/1.1.1, /wms/1.3.1, ...), and is saved only when they load and their version is supported.
 */
public class WmsInTest {
  /**
   * Bound in startWms; url() reads its port, so no helper works before the class setup has run.
   */
  private static HttpServer wms;
  /**
   * Each entry is "query authorization"; when no Authorization header was sent, string
   * concatenation writes "null" there.
   */
  private static final List<String> REQUESTS = new ArrayList<String>();
  /** The image that the tiny WMS answers every GetMap with. */
  private static final byte[] MAP = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};

  @BeforeClass
  public static void startWms() throws Exception {
    // Port 0 lets the system choose a free port; url() reads the chosen port back from the
    // server's address.
    wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    wms.createContext("/wms/", exchange -> {
      // "/wms/1.3.1" yields "1.3.1". Paths outside /wms/, such as /none/, reach no context, and
      // the JDK server answers those with a not-found status.
      String version = exchange.getRequestURI().getPath().substring("/wms/".length());
      synchronized (REQUESTS) {
        REQUESTS.add(exchange.getRequestURI().getQuery() + " " + exchange.getRequestHeaders().getFirst("Authorization"));
      }
      // GetMap is recognized by the query text alone; every other request is answered with
      // capabilities.
      if (exchange.getRequestURI().getQuery().contains("REQUEST=GetMap")) {
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, MAP.length);
        exchange.getResponseBody().write(MAP);
        exchange.close();
        return;
      }
      // 1.3.x versions get the WMS_Capabilities root. Any other version, including 1.1.1 and
      // 2.0.0, gets the older WMT_MS_Capabilities root.
      String root = version.startsWith("1.3") ? "WMS_Capabilities" : "WMT_MS_Capabilities";
      // One named layer, roads in EPSG:4326, sits under an unnamed parent titled All. Both
      // operations point back at this same versioned URL.
      byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " version=\"" + version + "\">"
          + "<Service><Name>WMS</Name><Title>Tiny</Title></Service><Capability><Request>" + request("GetCapabilities", "text/xml", version)
          + request("GetMap", "image/png", version) + "</Request><Layer><Title>All</Title>"
          + "<Layer><Name>roads</Name><Title>Roads</Title><SRS>EPSG:4326</SRS></Layer></Layer></Capability></" + root + ">")
          .getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/xml");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    wms.start();
  }

  /**
   * The OnlineResource ends in "?" so the client can append its parameters; the xlink namespace is
   * declared on the element itself.
   */
  private static String request(String name, String format, String version) {
    return "<" + name + "><Format>" + format + "</Format><DCPType><HTTP><Get><OnlineResource xmlns:xlink=\"http://www.w3.org/1999/xlink\""
        + " xlink:href=\"" + url(version) + "?\"/></Get></HTTP></DCPType></" + name + ">";
  }

  @AfterClass
  public static void stopWms() {
    // Zero delay: the server stops without waiting for open exchanges.
    wms.stop(0);
  }

  private static String url(String version) {
    return "http://127.0.0.1:" + wms.getAddress().getPort() + "/wms/" + version;
  }

  private static int saved(String url) throws Exception {
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement("SELECT COUNT(*) FROM pnsWMSServer WHERE serverURL = ?")) {
      st.setString(1, url);
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  /**
   * UpdateServer answers with a 302 whether or not it saves. The redirect location is returned so
   * a test can open the page that reports the outcome.
   */
  private static String register(String description, String url) throws Exception {
    synchronized (REQUESTS) {
      REQUESTS.clear();
    }
    WebApp.Answer answer = WebApp.post("map.wms.in.struts.UpdateServer.do", "description", description, "url", url);
    assertEquals(answer.toString(), 302, answer.status);
    return answer.location;
  }

  /**
   * Returns a copy taken under the lock, so assertions iterate a snapshot while the handler thread
   * may still be appending.
   */
  private static List<String> requests() {
    synchronized (REQUESTS) {
      return new ArrayList<String>(REQUESTS);
    }
  }

  @Test
  public void registersAServerWhoseCapabilitiesLoad() throws Exception {
    WebApp.url("");
    String answer = register("Tiny WMS", url("1.1.1"));
    assertEquals(answer, 1, saved(url("1.1.1")));
    // The "null" suffix shows the request carried no Authorization header.
    assertTrue(requests().toString(), requests().contains("REQUEST=GetCapabilities&SERVICE=WMS null"));
  }

  @Test
  public void refusesAnUnsupportedVersionOrAServerThatCannotBeReached() throws Exception {
    WebApp.url("");
    // The capabilities load, but 2.0.0 is not a supported version, so no row is saved.
    register("Too new", url("2.0.0"));
    assertEquals(0, saved(url("2.0.0")));
    String nowhere = "http://127.0.0.1:1/wms";
    // the administrator's page of the server tells why
    WebApp.login("admin", "admin");
    // An admin login comes first because the result page is opened with that session; the redirect
    // location is turned into a path for the GET.
    String refused = WebApp.get(WebApp.path(register("Nowhere", nowhere))).body;
    WebApp.logout();
    assertTrue(refused, refused.contains("<p>Error: The server can not be reached.</p>"));
    assertEquals(0, saved(nowhere));
    // a server that is reached but has no such path: neither address answers with capabilities
    WebApp.login("admin", "admin");
    // Same host and port, but /none/ has no handler, so neither address the client tries returns
    // capabilities.
    String noService = WebApp.get(WebApp.path(register("No service", url("1.1.1").replace("/wms/", "/none/")))).body;
    WebApp.logout();
    assertTrue(noService, noService.contains("<p>Error: The server has no such service.</p>"));
  }

  @Test
  public void asksA131ServerAgainAs130() throws Exception {
    WebApp.url("");
    // The server is first asked with no version. The expected request line shows it is then asked
    // again with version=1.3.0, and it is saved under the URL exactly as given.
    register("Newer", url("1.3.1"));
    assertEquals(1, saved(url("1.3.1")));
    assertTrue(requests().toString(), requests().contains("REQUEST=GetCapabilities&SERVICE=WMS&version=1.3.0 null"));
  }

  @Test
  public void sendsTheCredentialsOfTheUrlAsBasicAuthentication() throws Exception {
    WebApp.url("");
    // User info placed in the URL; the row is saved with that URL, and the credentials travel to
    // the server as a Basic header of the Base64-encoded user:password.
    String withCredentials = url("1.1.1").replace("http://", "http://joe:secret@");
    register("Private", withCredentials);
    assertEquals(1, saved(withCredentials));
    String basic = "Basic " + Base64.getEncoder().encodeToString("joe:secret".getBytes(StandardCharsets.UTF_8));
    assertTrue(requests().toString(), requests().contains("REQUEST=GetCapabilities&SERVICE=WMS " + basic));
  }

  @Test
  public void anAuthorAddsALayerOfTheServerAsATableOfTheGeobase() throws Exception {
    File folder = Data.project();
    try {
      Data.login("gbauthor", "Author");
      WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
      // Picks the server before the table form, which must then show this server's URL.
      Data.location("map.wms.in.struts.GetServerDetail.do?url=" + URLEncoder.encode(url("1.1.1"), "UTF-8"));
      WebApp.Answer answer = WebApp.get("map.wms.in.struts.CreateWMSTableForm.do?root=Projects+Files&folder=" + Data.PROJECT);
      assertTrue(answer.body, answer.body.contains(url("1.1.1")));
      // The update answers 200, not a redirect; the save that follows is a separate request.
      answer = WebApp.post("map.wms.in.struts.UpdateWMSTable.do", "layersName", "roads", "imageFormat", "image/png",
          "coordSys", "EPSG:4326", "fileName", "tinyroads");
      assertEquals(answer.toString(), 200, answer.status);
      // Saving writes tinyroads.TAB and tinyroads.xml into the project folder, and both are read
      // back below.
      answer = WebApp.get("map.wms.in.struts.SaveWMSTable.do?root=Projects+Files&folder=" + Data.PROJECT);
      assertTrue(answer.body, answer.body.contains("The operation succeeded."));
      assertTrue(new File(folder, "tinyroads.TAB").exists());
      String map = new String(Files.readAllBytes(new File(folder, "tinyroads.xml").toPath()), StandardCharsets.UTF_8);
      assertTrue(map, map.contains("<Layer><Name>roads</Name>") && map.contains("<SRS>EPSG:4326</SRS>"));
      // The GetMap address in the map file is the one the capabilities advertised, trailing "?"
      // included.
      assertTrue(map, map.contains("GetMap=\"" + url("1.1.1") + "?\"") && map.contains("format=\"image/png\""));
    } finally {
      Data.logout();
    }
  }

  @Test
  public void editsAWmsTableFromItsFolderPageAndTurnsItsTransparencyOff() throws Exception {
    File folder = Data.project();
    try {
      // an administrator who authors, who sees the folder's tables: the server's layer added from the folder's add page
      WebApp.Answer answer = newTable("gbwmsedit", "editedroads", "transparent", "true");
      WebApp.get(WebApp.link(answer, "Save the table"));
      // The edit link is picked from the folder page's row whose value is the table's path inside
      // the project.
      answer = WebApp.follow(WebApp.get(WebApp.link(Data.folderPage(), "value=\"" + Data.PROJECT + "/editedroads.TAB\"", "edit")));
      assertTrue(answer.body, answer.body.contains("<option value=\"EPSG:4326\" selected>"));
      assertTrue(answer.body, answer.body.contains("name=\"transparent\" value=\"true\" checked"));
      // the box unchecked: the browser sends no transparent
      WebApp.submit(answer, "map.wms.in.struts.UpdateWMSTable.do", "layersName", "roads", "imageFormat", "image/png",
          "coordSys", "EPSG:4326", "fileName", "editedroads");
      answer = WebApp.get(WebApp.link(answer, "Save the table"));
      assertTrue(answer.body, answer.body.contains("The operation succeeded."));
      String map = new String(Files.readAllBytes(new File(folder, "editedroads.xml").toPath()), StandardCharsets.UTF_8);
      assertTrue(map, map.contains("transparent=\"false\""));
      // an author who doesn't own the table, at the edit's own action: refused
      Data.login("gbwmsstranger", "Author");
      // The edit action is called directly rather than through a link, so the refusal comes from
      // the action itself.
      assertEquals("not.authorized", Data.error("map.geobase.struts.EditWMSTableInit.do?root=Projects+Files&folder=" + Data.PROJECT
          + "&params=" + Data.PROJECT + "/editedroads.TAB"));
    } finally {
      Data.logout();
    }
  }

  @Test
  public void anAdministratorWhoAuthorsMakesATableOfALayerOfThisServersOwnWms() throws Exception {
    File folder = Data.project();
    try {
      Data.login("gbwmsadmin", "SystemAdministrator");
      try (Connection db = Data.db()) {
        // WHEN NOT MATCHED inserts only when the user/role pair is absent, so repeated runs leave
        // a single Author row.
        WebApp.update(db, "MERGE INTO pnsProfilesRolesAgg USING (VALUES (?, ?)) AS v(u, r)"
            + " ON pnsProfilesRolesAgg.userLogin = v.u AND pnsProfilesRolesAgg.roleName = v.r WHEN NOT MATCHED THEN INSERT VALUES (v.u, v.r)",
            "gbwmsadmin", "Author");
      }
      // This second login comes after the role is granted, so it opens a session for a user who
      // now holds both roles.
      Data.login("gbwmsadmin", "SystemAdministrator");
      WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
      String add = WebApp.get("servlet/geobase./Add?root=Projects+Files&folder=" + Data.PROJECT).body;
      assertTrue(add, add.contains("/map.wms.in.struts.GetServerDetail.do\">"));
      // a server that can't be reached: back on the add page, which tells it
      String refused = Data.location("map.wms.in.struts.GetServerDetail.do?action=new&root=Projects+Files&folder=" + Data.PROJECT
          + "&locale=en&url=" + URLEncoder.encode("http://127.0.0.1:1/wms", "UTF-8"));
      assertTrue(refused, WebApp.get(WebApp.path(refused).replace(" ", "%20")).body.contains("The operation failed."));
      // the 1.3.0 capabilities, their xlink namespace declared on the root element only; the 1.1.1 ones
      // name the DTD that this server ships as their DOCTYPE
      for (String version : new String[] {"", "?VERSION=1.1.1"}) {
        String location = Data.location("map.wms.in.struts.GetServerDetail.do?action=new&root=Projects+Files&folder=" + Data.PROJECT
            + "&locale=en&url=" + URLEncoder.encode(WebApp.url("ui/base/pub/wms/out/service.do" + version), "UTF-8"));
        // its root as the action writes it, with a space that a browser sends as %20
        String page = WebApp.get(WebApp.path(location).replace(" ", "%20")).body;
        assertTrue(page, page.contains("name=\"layersName\" value=\"" + Data.key() + "\""));
        WebApp.Answer answer = WebApp.post("map.wms.in.struts.UpdateWMSTable.do", "layersName", Data.key(), "imageFormat", "image/png",
            "coordSys", "EPSG:4326", "fileName", "ownwms" + version.length());
        assertEquals(answer.toString(), 200, answer.status);
        answer = WebApp.get("map.wms.in.struts.SaveWMSTable.do?root=Projects+Files&folder=" + Data.PROJECT);
        assertTrue(answer.body, answer.body.contains("The operation succeeded."));
        String map = new String(Files.readAllBytes(new File(folder, "ownwms" + version.length() + ".xml").toPath()), StandardCharsets.UTF_8);
        // With no version asked, the own WMS answers 1.3.0, the highest it offers, as WmsOutTest
        // also checks.
        assertTrue(map, map.contains("wms_version=\"" + (version.isEmpty() ? "1.3.0" : "1.1.1") + "\""));
      }
    } finally {
      Data.logout();
    }
  }

  @Test
  public void proxiesTheServerAndPointsItsGetMapAtTheProxy() throws Exception {
    // The proxy fetches the outside capabilities and relays them with its own address written in.
    WebApp.Answer answer = WebApp.get("WMSProxy.do?url=" + URLEncoder.encode(url("1.1.1"), "UTF-8") + "&REQUEST=GetCapabilities&SERVICE=WMS");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains("<Name>roads</Name>"));
    // GetMap addresses in the relayed capabilities are rewritten to point at WMSProxy.do.
    assertTrue(answer.body, answer.body.contains(WebApp.url("WMSProxy.do?url=")));
    // a server without credentials: its GetMap address as it is
    assertTrue(answer.body, !answer.body.contains("null%40"));
    // The target URL keeps its trailing "?" and is encoded whole, and the SRS is sent in lower
    // case.
    answer = WebApp.get("WMSProxy.do?url=" + URLEncoder.encode(url("1.1.1") + "?", "UTF-8")
        + "&REQUEST=GetMap&LAYERS=roads&SRS=epsg:4326&BBOX=0,0,1,1&WIDTH=10&HEIGHT=10&FORMAT=image/png");
    assertEquals("image/png", answer.contentType);
    assertArrayEquals(MAP, answer.bytes);
    // The last recorded request shows the proxy forwarding the SRS upper-cased as EPSG:4326.
    assertTrue(requests().toString(), requests().get(requests().size() - 1).contains("SRS=EPSG:4326"));
    // a layer name with a space reaches the server encoded, as one value
    WebApp.get("WMSProxy.do?url=" + URLEncoder.encode(url("1.1.1") + "?", "UTF-8")
        + "&REQUEST=GetMap&LAYERS=main+roads&SRS=epsg:4326&BBOX=0,0,1,1&WIDTH=10&HEIGHT=10&FORMAT=image/png");
    // "main+roads" followed by "&" shows the space arrived encoded inside the single LAYERS value.
    assertTrue(requests().toString(), requests().get(requests().size() - 1).contains("LAYERS=main+roads&"));
  }

  @Test
  public void deletesARegisteredServerAndOnlyOne() throws Exception {
    // The "?x=1" suffix makes this URL distinct from the other tests' registrations, so counts by
    // URL see only this row.
    register("To delete", url("1.1.1") + "?x=1");
    int id;
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement("SELECT id FROM pnsWMSServer WHERE serverURL = ?")) {
      st.setString(1, url("1.1.1") + "?x=1");
      try (ResultSet rs = st.executeQuery()) {
        assertTrue(rs.next());
        id = rs.getInt(1);
      }
    }
    // The first delete redirects with error=ok. Repeating it with the same id redirects with
    // error=fail, since the row is gone.
    assertTrue(Data.location("map.wms.in.struts.DeleteServer.do?id=" + id).contains("error=ok"));
    assertEquals(0, saved(url("1.1.1") + "?x=1"));
    assertTrue(Data.location("map.wms.in.struts.DeleteServer.do?id=" + id).contains("error=fail"));
  }

  @Test
  public void aNewWmsTableGetsTheCoordinateSystemOfItsKeptLayers() throws Exception {
    File folder = Data.project();
    try {
      // No extra fields: the coordinate system comes only from the kept layer, as chosen inside
      // newTable.
      WebApp.Answer answer = newTable("gbwmsnew", "newroads");
      assertTrue(WebApp.get(WebApp.link(answer, "Save the table")).body.contains("The operation succeeded."));
      String map = new String(Files.readAllBytes(new File(folder, "newroads.xml").toPath()), StandardCharsets.UTF_8);
      assertTrue(map, map.contains("<SRS>EPSG:4326</SRS>"));
    } finally {
      Data.logout();
    }
  }

  /**
   * The table page of a new table of the tiny WMS's roads, made from the folder's add page by a new administrator who authors:
   * the layer kept, then the page shown again, the kept layer's coordinate system chosen and kept with the fields given.
   */
  private static WebApp.Answer newTable(String login, String name, String... fields) throws Exception {
    WebApp.Answer add = WebApp.get(WebApp.link(Data.folderPage(login), "Add a folder or a table"));
    // The server URL is submitted from the add page's form, and the resulting redirect is followed
    // to the table page.
    WebApp.Answer answer = WebApp.follow(WebApp.submit(add, "map.wms.in.struts.GetServerDetail.do", "url", url("1.1.1")));
    // no layer kept yet: no coordinate system to choose
    assertTrue(answer.body, !answer.body.contains("<option value=\"EPSG:4326\""));
    WebApp.submit(answer, "map.wms.in.struts.UpdateWMSTable.do", "layersName", "roads", "imageFormat", "image/png", "fileName", name);
    // Showing the page again after a layer is kept makes the layer's coordinate systems appear as
    // options.
    answer = WebApp.get(WebApp.link(answer, "The kept layers' coordinate systems"));
    assertTrue(answer.body, answer.body.contains("<option value=\"EPSG:4326\">"));
    // List.of returns an immutable list, so the pairs are copied into an ArrayList before the
    // caller's name/value fields are appended.
    List<String> values = new ArrayList<String>(List.of("layersName", "roads", "imageFormat", "image/png", "coordSys", "EPSG:4326", "fileName", name));
    values.addAll(List.of(fields));
    WebApp.submit(answer, "map.wms.in.struts.UpdateWMSTable.do", values.toArray(new String[0]));
    return answer;
  }
}
