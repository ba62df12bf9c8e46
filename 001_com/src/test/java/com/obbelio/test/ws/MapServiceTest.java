/*
 * Tests a map through the REST map endpoint and several SOAP services. The services include
 * MapService, FeatureSetService, SearchService, ProjectService, LayerService and ThematicService,
 * and ProximityService is called through a raw Axis call. Most tests open the demo project through
 * SessionTest or LayerServiceTest.labelledMap. Two tests build their own project: one from
 * Project's files and database rows, the other through the publisher's transfer and publish flow.
 * Rendering is checked by near, which counts pixels of one colour around the screen position of a
 * lon/lat point. The positions come from the server's in-process map store.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.ws.client.FeatureSetServiceServiceLocator;
import com.obbelio.map.ws.client.MapServiceServiceLocator;
import com.obbelio.map.ws.client.ProjectServiceServiceLocator;
import com.obbelio.map.ws.client.SearchService;
import com.obbelio.map.ws.client.SearchServiceServiceLocator;
import com.obbelio.test.WebApp;
import com.obbelio.test.author.PublishFlowTest;
import com.obbelio.util.StringUtil;
import com.zalberio.util.DoublePoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Statement;

import javax.imageio.ImageIO;
import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.Test;

/**
 * A map over REST (rest/Map) and SOAP (MapService, FeatureSetService, ProximityService,
 * ProjectService): extents, proximity, selections, the project's tools.
 */
public class MapServiceTest {

  @Test
  public void restLayerExtentWithoutSrsIsInTheDisplaySystem() throws Exception {
    // The demo map is in degrees (EPSG:4326), so a layer extent asked for without an srs comes
    // back in that system.
    String map = SessionTest.openOverRest();
    WebApp.Answer extent = WebApp.get("rest/Map?m=getLayerExtent&layerId=1&mapInstanceKey=" + map);
    assertTrue(extent.body, extent.body.startsWith("{\"Box\":{\"srs\":\"EPSG:4326\""));
    WebApp.Answer bounds = WebApp.get("rest/Map?m=setBounds&xmin=9&ymin=19&xmax=11&ymax=21&mapInstanceKey=" + map);
    assertEquals(bounds.toString(), 200, bounds.status);
    // The center is the middle of the bounds just set: ((9 + 11) / 2, (19 + 21) / 2) = (10, 20).
    assertEquals("{\"Point\":{\"unit\":\"km\",\"x\":10,\"y\":20}}", WebApp.get("rest/Map?m=getCenter&mapInstanceKey=" + map).body);
  }

  @Test
  public void restNamedViewsOfATableOverATiledBaseMapKeepTheMapsNumericSystem() throws Exception {
    // a project over a tiled base map whose views are named from its towns' table
    Project.key();
    // Project.key() above makes the WSCITIES table that this project's .TAB reads; these files are
    // written under the name wsviews.
    Project.files(new File("target/kms-data/workspaces/wsviews"), "wsviews");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "wsviews", "anonymous", "view");
      // Name/value pairs inserted two at a time. A tiled base layer is turned on, and named views
      // are built automatically from the NAME column of the cities table.
      String[] settings = {"display.layer.osm.active", "true", "display.layer.type", "tiled", "named_view.mode", "auto",
          "named_view.tablename", "cities", "named_view.fieldname", "NAME"};
      for (int i = 0; i < settings.length; i += 2) {
        WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "wsviews", settings[i], settings[i + 1]);
      }
    }
    String map = WebApp.get("rest/MappingSession?m=createMapInstanceKey&workspaceKey=" + StringUtil.encode("wsviews")).body.trim();
    MapServiceServiceLocator maps = new MapServiceServiceLocator();
    maps.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    // The numeric system is switched to web Mercator before the named views are built, so the last
    // check shows that building them leaves it as it is.
    maps.getMapService().setNumericCoordSys(map, "EPSG:3857");
    String views = WebApp.get("rest/Map?m=getNamedViews&mapInstanceKey=" + map).body;
    assertTrue(views, views.contains("North") && views.contains("South"));
    // the client's numbers are still read in web Mercator
    assertEquals("EPSG:3857", maps.getMapService().getNumericCoordSys(map));
  }

  @Test
  public void restProximityOfAPointAndOfARecord() throws Exception {
    String map = LayerServiceTest.labelledMap();
    // (10, 20.5) lies 0.5 degrees of latitude from North, about 55.6 km, and 1.5 degrees from
    // South, about 166.8 km. A 100 km radius keeps North only.
    WebApp.Answer near = WebApp.get("rest/Map?m=searchProximity&geom=10,20.5&proximityDistance=100000&proximityUnits=m&mapInstanceKey=" + map);
    assertEquals("{\"status\":\"OK\",\"result\":[{\"value\":\"North\",\"x\":10,\"y\":21}]}", near.body);
    // the record of key 1 (type 4, an integer), North: South lies 222 km away
    WebApp.Answer record = WebApp.get("rest/Map?m=searchProximity&pk=4," + StringUtil.encode("1")
        + "&layer=1&proximityDistance=300&proximityUnits=km&mapInstanceKey=" + map);
    // The record itself, North, is at distance 0; South is 2 × 111.2 = 222.4 km away, inside 300
    // km.
    assertEquals("{\"status\":\"OK\",\"result\":[{\"value\":\"North\",\"x\":10,\"y\":21},{\"value\":\"South\",\"x\":10,\"y\":19}]}",
        record.body);
  }

  @Test
  public void soapDynamicLayerOfAProximityQuery() throws Exception {
    String map = SessionTest.openOverRest();
    // Every property key of the dynamic layer shares this prefix with index 0, so the XML
    // describes one layer.
    String prefix = "<property key=\"com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.";
    // The dynamic layer reads points from the same HSQLDB file the server uses, with X and Y as
    // its coordinate columns.
    String properties = "<properties>" + prefix + "name\" value=\"near\"/>"
        + prefix + "jdbcurl\" value=\"jdbc:hsqldb:file:" + System.getProperty("kms.db") + "\"/>"
        + prefix + "driver\" value=\"org.hsqldb.jdbc.JDBCDriver\"/>" + prefix + "user\" value=\"SA\"/>"
        + prefix + "x\" value=\"X\"/>" + prefix + "y\" value=\"Y\"/>"
        + prefix + "coordsys\" value=\"Earth Projection 1, 104\"/></properties>";
    // The operation is called through a raw Axis Call, named by the QName with namespace
    // "ProximityService". The call passes four arguments: the map key, the properties XML, a query
    // of all the cities and a query of the city with ID 2.
    Call call = (Call) new Service().createCall();
    call.setTargetEndpointAddress(new URL(WebApp.url("services/ProximityService")));
    call.setOperationName(new QName("ProximityService", "addDynamicLayer"));
    call.invoke(new Object[] {map, properties, "SELECT * FROM WSCITIES", "SELECT * FROM WSCITIES WHERE ID = 2"});
    String info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    // The workspace opens one table as layer 1, so the added layer is expected as id 2 and named
    // "near".
    assertTrue(info, info.contains("{\"id\":2,\"name\":\"near\""));
  }

  @Test
  public void soapSelectionByValuesIsViewedEntirely() throws Exception {
    String map = SessionTest.openOverRest();
    FeatureSetServiceServiceLocator features = new FeatureSetServiceServiceLocator();
    features.setFeatureSetServiceEndpointAddress(WebApp.url("services/FeatureSetService"));
    // The returned name of the selection theme starts with "selection".
    String theme = features.getFeatureSetService().setSelections(map, "cities", new String[] {"NAME"}, new String[] {"South"}, false);
    assertTrue(theme, theme.startsWith("selection"));
    MapServiceServiceLocator maps = new MapServiceServiceLocator();
    maps.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    maps.getMapService().viewEntireSelection(map);
    String center = WebApp.get("rest/Map?m=getCenter&mapInstanceKey=" + map).body;
    // Viewing the whole selection of South alone centres the map on South, (10, 19).
    assertEquals("{\"Point\":{\"unit\":\"km\",\"x\":10,\"y\":19}}", center);
  }

  @Test
  public void soapSelectionOfAFeatureSetThatIsNoXmlIsRefused() throws Exception {
    String map = SessionTest.openOverRest();
    FeatureSetServiceServiceLocator features = new FeatureSetServiceServiceLocator();
    features.setFeatureSetServiceEndpointAddress(WebApp.url("services/FeatureSetService"));
    try {
      // "<FeatureSet" isn't well-formed XML, so the call must throw rather than select anything.
      features.getFeatureSetService().setSelection(map, "1", "<FeatureSet", false);
      fail("a feature set that can't be read is selected as an empty one");
    } catch (RemoteException refused) {
      // The refusal is recognised by the text of the server's message.
      assertTrue(refused.getMessage(), refused.getMessage().contains("Unable to setSelection"));
    }
  }

  /** The pixels of the colour within 12 pixels of the point of long/lat, on the map's image. */
  private static int near(byte[] png, int rgb, String map, double x, double y) throws Exception {
    // Decodes the PNG bytes returned by either the REST or the SOAP image call.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
    // Uses the server's in-process map for this key to turn longitude and latitude into a pixel
    // position.
    DoublePoint p = MapStore.getMapWrapper(map).getMapJ().transformNumericToScreen(new DoublePoint(x, y));
    int n = 0;
    // Scans a square of up to 24 by 24 pixels centred on the point, clipped to the image's edges.
    for (int i = Math.max(0, (int) p.x - 12); i < Math.min(image.getWidth(), p.x + 12); i++) {
      for (int j = Math.max(0, (int) p.y - 12); j < Math.min(image.getHeight(), p.y + 12); j++) {
        // The alpha byte is masked off so that only the RGB value is compared, and it must match
        // exactly.
        n += (image.getRGB(i, j) & 0xFFFFFF) == rgb ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void restAndSoapImagesOfAPublishedProjectDrawItsTownsInTheirStyleThenInTheirThemesColours() throws Exception {
    // the database's map catalog, as Project makes it; three towns in it, their symbol red
    Project.key();
    // WSTOWNS copies WSCITIES's layout. Its catalog row gives the towns the same red symbol,
    // 16711680 (0xFF0000), and the same coordinate system.
    try (Connection db = WebApp.database(); Statement s = db.createStatement()) {
      s.execute("CREATE TABLE WSTOWNS (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
      WebApp.update(db, "INSERT INTO WSTOWNS VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)", 1, "North", 10.0, 21.0, 2, "West", 8.5, 20.5,
          3, "East", 11.5, 21.0);
      WebApp.update(db, "INSERT INTO MAPINFO.MAPINFO_MAPCATALOG VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", 4.0, "WSTOWNS", "PUBLIC",
          "NO_COLUMN", -180, -90, 180, 90, "Earth Projection 1, 104", "Symbol (35,16711680,12)", "X", "Y", 0, null);
    }
    // an author sends the project's files through the publisher's transfer, then has the server publish them
    WebApp.addUser("wsauthor", "secret", "Author");
    WebApp.login("wsauthor", "secret");
    // The body starts with "remoteDir=", and the rest of it is the folder to write the project's
    // files into.
    String remoteDir = WebApp.get("servlet/publisher.server./RetrieveFilesTransferParameters").body.trim().substring("remoteDir=".length());
    Project.files(new File(remoteDir), "wstowns");
    Path tab = new File(remoteDir, "cities.TAB").toPath();
    // Rewrites the copied .TAB so that it reads WSTOWNS instead of WSCITIES.
    Files.write(tab, new String(Files.readAllBytes(tab), StandardCharsets.ISO_8859_1).replace("WSCITIES", "WSTOWNS")
        .getBytes(StandardCharsets.ISO_8859_1));
    String published = PublishFlowTest.resume("remoteDir=" + remoteDir + "\r\nfileName=wstowns.wor\r\n");
    // The finalWorkspaceKey line shows that the publish stored the project under the encoded name
    // wstowns.
    assertTrue(published, published.contains("finalWorkspaceKey=" + StringUtil.encode("wstowns")));
    String map = WebApp.get("rest/MappingSession?m=createMapInstanceKey&workspaceKey=" + StringUtil.encode("wstowns")).body.trim();
    WebApp.logout();

    // each town is drawn where it lies with its table's style: the red symbol of its table in the map catalog
    MapServiceServiceLocator maps = new MapServiceServiceLocator();
    maps.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    String rest = "rest/Map?m=getImage&width=300&height=200&mapInstanceKey=" + map;
    // A SOAP image and a REST image of the same size are both checked.
    byte[][] images = {maps.getMapService().getImage(map, "image/png", 300, 200), WebApp.get(rest).bytes};
    double[][] towns = {{10, 21}, {8.5, 20.5}, {11.5, 21}};
    for (byte[] image : images) {
      for (double[] town : towns) {
        // More than 5 matching pixels near a town count as the town being drawn there.
        assertTrue(near(image, 0xFF0000, map, town[0], town[1]) > 5);
      }
    }
    // The colours are keyed by NAME: 65280 is 0x00FF00 (North), 255 is 0x0000FF (West) and
    // 16711935 is 0xFF00FF (East). The colours array below lists them in the same town order.
    ThematicServiceTest.soap().createIndividualTheme(map, new String[] {"ByName"}, new String[] {"cities"}, "NAME",
        "{\"desc\":\"Dialog\",\"size\":10,\"color\":0}", "{\"North\":65280,\"West\":255,\"East\":16711935}", "Towns", "by name",
        false, 1, "Symbol (35,0,12)", false);
    int[] colours = {0x00FF00, 0x0000FF, 0xFF00FF};
    images = new byte[][] {maps.getMapService().getImage(map, "image/png", 300, 200), WebApp.get(rest).bytes};
    for (byte[] image : images) {
      for (int i = 0; i < towns.length; i++) {
        assertTrue(near(image, colours[i], map, towns[i][0], towns[i][1]) > 5);
      }
    }
  }

  @Test
  public void restDistanceBetweenTwoSelectedTowns() throws Exception {
    String map = SessionTest.openOverRest();
    FeatureSetServiceServiceLocator features = new FeatureSetServiceServiceLocator();
    features.setFeatureSetServiceEndpointAddress(WebApp.url("services/FeatureSetService"));
    // Selects both demo cities, so there are two features to measure between.
    features.getFeatureSetService().setSelections(map, "cities", new String[] {"NAME"}, new String[] {"North", "South"}, false);
    // North and South lie two degrees of latitude apart
    String distance = WebApp.get("rest/Map?m=getSelectionDistance&unit=km&mapInstanceKey=" + map).body;
    // Two degrees of latitude are about 2 × 111.19 = 222.38 km, so "222.3" appears in the body.
    assertTrue(distance, distance.contains("222.3"));
    // with a single town selected there is no second feature to measure to
    features.getFeatureSetService().setSelections(map, "cities", new String[] {"NAME"}, new String[] {"North"}, false);
    WebApp.Answer single = WebApp.get("rest/Map?m=getSelectionDistance&unit=km&mapInstanceKey=" + map);
    // Only the status is checked with a single town selected.
    assertEquals(single.toString(), 200, single.status);
  }

  @Test
  public void soapToolListOfAProject() throws Exception {
    LayerServiceTest.labelledMap();
    ProjectServiceServiceLocator projects = new ProjectServiceServiceLocator();
    projects.setProjectServiceEndpointAddress(WebApp.url("services/ProjectService"));
    // The project key is passed encoded, as elsewhere in these tests.
    String tools = projects.getProjectService().getToolList(StringUtil.encode("wslabels"));
    // The tool list ends with the one tool property that labelledMap stores for the project.
    assertTrue(tools, tools.endsWith("<root><tool>tool.com.obbelio.map.tools.nav.ZoomInMapToolInfo.use</tool></root>"));
  }

  @Test
  public void soapSearchAtAPointInWebMercatorThenInDegreesOnTheSameMap() throws Exception {
    String map = SessionTest.openOverRest();
    SearchServiceServiceLocator locator = new SearchServiceServiceLocator();
    locator.setSearchServiceEndpointAddress(WebApp.url("services/SearchService"));
    SearchService search = locator.getSearchService();
    // North (10, 21) in web Mercator metres, then in the map's own degrees
    String mercator = search.searchAtPoint(map, "1", new String[] {"NAME"}, 1113194.9079327357, 2391878.587944315, false, "EPSG:3857");
    assertTrue(mercator, mercator.contains(">North<"));
    // Without an srs argument, the point is read in the map's own degrees.
    String degrees = search.searchAtPoint(map, "1", new String[] {"NAME"}, 10, 21, false);
    assertTrue(degrees, degrees.contains(">North<") && !degrees.contains(">South<"));
  }

  @Test
  public void soapZoomRangeInMilesDrawsTheLayerAsTheMilesSay() throws Exception {
    // the map shows 400 km, about 249 miles, across: inside 5 to 300 miles, below 260 to 5000 miles
    String map = SessionTest.openOverRest();
    MapServiceServiceLocator maps = new MapServiceServiceLocator();
    maps.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    // Layer 1 is given a display zoom range of 5 to 300 miles; 249 miles falls inside it, so North
    // is drawn red.
    LayerServiceTest.soap().setDisplayZoomRange(map, "1", 5, 300, "mi");
    assertTrue(near(maps.getMapService().getImage(map, "image/png", 300, 200), 0xFF0000, map, 10, 21) > 5);
    // The map's 249 miles fall below 260, so layer 1 is not drawn and no red pixel is found near
    // North.
    LayerServiceTest.soap().setDisplayZoomRange(map, "1", 260, 5000, "mi");
    assertEquals(0, near(maps.getMapService().getImage(map, "image/png", 300, 200), 0xFF0000, map, 10, 21));

    // a theme (layer 2) draws North (ID 1) blue, then its own range hides it
    LayerServiceTest.soap().setDisplayZoomRange(map, "1", 5, 300, "mi");
    // The shade ranges over ID put North (ID 1) in the 0 to 1.5 range, drawn with symbol colour
    // 255 (blue).
    ThematicServiceTest.soap().addTheme(map, "1", "shade 1 with ID ranges apply all use all Brush (2,16777215,16777215)\n"
        + "  0: 1.5 Symbol (35,255,12) ,\n  1.5: 3 Symbol (35,16711680,12)\n");
    assertTrue(near(maps.getMapService().getImage(map, "image/png", 300, 200), 0x0000FF, map, 10, 21) > 5);
    // Layer 2 is the theme; the zoom range now set on it excludes the map's 249 miles, so the blue
    // symbols disappear.
    LayerServiceTest.soap().setDisplayZoomRange(map, "2", 260, 5000, "mi");
    assertEquals(0, near(maps.getMapService().getImage(map, "image/png", 300, 200), 0x0000FF, map, 10, 21));
  }
}
