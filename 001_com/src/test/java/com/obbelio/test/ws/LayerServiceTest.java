/*
 * Exercises a map's layers through both the REST layer and map endpoints and the SOAP
 * LayerService, on maps opened from test projects. labelledMap writes a second project on its
 * first call. That project's workspace is the one Project writes, with a label clause added. The
 * call also stores the project's ACL and properties, and each call opens a new map instance of it.
 * The tests check a centroid, label and layer visibilities, searches at a point given in web
 * Mercator, and radius searches. The radius searches use pixel coordinates, and the tests check
 * that the map's numeric system stays in degrees.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.ws.client.LayerService;
import com.obbelio.map.ws.client.LayerServiceServiceLocator;
import com.obbelio.map.ws.client.MapServiceServiceLocator;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Test;

/** A map's layers over REST (rest/Layer) and SOAP (LayerService): centroid, visibilities, searches. */
public class LayerServiceTest {

  /**
   * Guarded by the synchronized labelledMap, so the project's files and rows are written once per
   * JVM.
   */
  private static boolean labelled;

  /**
   * A map of the project "wslabels": the cities of {@link Project} labelled with their names, with the
   * project's proximity settings (the cities, their NAME column, ten results).
   */
  static synchronized String labelledMap() throws Exception {
    // Only the first call writes files and rows; every call, including the first, creates a new
    // map instance below.
    if (!labelled) {
      // Called for its side effect: it creates the WSCITIES table, the map catalog row and the
      // other rows that the project's .TAB relies on.
      Project.key();
      File dir = new File("target/kms-data/workspaces/wslabels");
      Project.files(dir, "wslabels");
      File wor = new File(dir, "wslabels.wor");
      // The workspace Project writes contains "set legend" once, so the label clause lands at the
      // end of layer 1's settings, just before the legend. The file is read and written in
      // ISO-8859-1, the charset Project writes it in.
      String text = new String(Files.readAllBytes(wor.toPath()), StandardCharsets.ISO_8859_1).replace("set legend",
          "    Label Line None Position Right Font (\"Arial\",0,9,0) Pen (1,2,0)\r\n      With NAME\r\n"
          + "      Parallel On Auto Off Overlap Off Duplicates On Offset 2\r\n      Visibility On\r\nset legend");
      Files.write(wor.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
      try (Connection db = WebApp.database()) {
        WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "wslabels", "anonymous", "view");
        // Name/value pairs, read two at a time. The proximity search runs on table 1 and field 1,
        // here the cities table and its NAME column, and returns at most 10 results. One tool is
        // enabled, which soapToolListOfAProject expects.
        String[] settings = {"proximity.table", "1", "proximity.field", "1", "proximity.results", "10",
            "tool.com.obbelio.map.tools.nav.ZoomInMapToolInfo.use", "true"};
        for (int i = 0; i < settings.length; i += 2) {
          WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", "wslabels", settings[i], settings[i + 1]);
        }
      }
      labelled = true;
    }
    // trim drops the whitespace around the new map instance key in the response body.
    return WebApp.get("rest/MappingSession?m=createMapInstanceKey&workspaceKey=" + StringUtil.encode("wslabels")).body.trim();
  }

  /**
   * Each call builds a new client pointed at the test web app's LayerService endpoint.
   */
  static LayerService soap() throws Exception {
    LayerServiceServiceLocator locator = new LayerServiceServiceLocator();
    locator.setLayerServiceEndpointAddress(WebApp.url("services/LayerService"));
    return locator.getLayerService();
  }

  @Test
  public void restCentroidOfTheFeatureWithTheValue() throws Exception {
    String map = SessionTest.openOverRest();
    // ID 2 is South, a single point at (10, 19), so its centroid is that point.
    WebApp.Answer centroid = WebApp.get("rest/Layer?m=getCentroid&layerId=1&columnName=ID&value=2&mapInstanceKey=" + map);
    assertEquals("{\"X\" : 10.0, \"Y\" : 19.0}", centroid.body);
  }

  @Test
  public void restLabelsAndVisibilitiesOfLayers() throws Exception {
    String map = labelledMap();
    String status = "rest/Map?m=getLayersStatus&mapInstanceKey=" + map;
    // The project's single layer starts with its label not visible.
    assertTrue(WebApp.get(status).body.contains("\"labelVisible\":false"));
    WebApp.get("rest/Layer?m=setLabelVisibility&layerId=1&visible=true&mapInstanceKey=" + map);
    assertTrue(WebApp.get(status).body.contains("\"labelVisible\":true"));

    // both lists of objects with the layer's id, the second with its label visibility
    WebApp.Answer set = WebApp.get("rest/Layer?m=setVisibilities&mapInstanceKey=" + map
        + "&visibilities=" + URLEncoder.encode("[{\"id\":\"1\",\"visibility\":false}]", "UTF-8")
        + "&labelVisibilities=" + URLEncoder.encode("[{\"id\":\"1\",\"labelVisibility\":false}]", "UTF-8"));
    // "ok" is the whole body when both lists were applied.
    assertEquals("ok", set.body);
    String after = WebApp.get(status).body;
    assertTrue(after, after.contains("\"labelVisible\":false") && after.contains("\"visible\":false"));
  }

  @Test
  public void soapSearchesAtAPointOfAnotherSystemAndByRadius() throws Exception {
    String map = SessionTest.openOverRest();
    // North (10, 21) in web Mercator metres
    String north = soap().searchAtPoint(map, "1", new String[] {"NAME"}, 1113194.9079327357, 2391878.587944315, false, "EPSG:3857");
    // The web Mercator point must resolve to North only, not to South two degrees away.
    assertTrue(north, north.contains(">North<") && !north.contains(">South<"));
    String info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    // A search in another system must not change the map's numeric system from degrees.
    assertTrue(info, info.contains("\"NumericCoordSys\":\"EPSG:4326\""));

    // the circle from North's pixel (320, 73) to 10 pixels right of it, about 6 km: North alone
    String near = soap().searchByRadius(map, 320, 73, 330, "cities", new String[] {"NAME"}, false, false);
    assertTrue(near, near.contains(">North<") && !near.contains(">South<"));
    // to 480 pixels right, about 300 km: South, 222 km away, too
    String far = soap().searchByRadius(map, 320, 73, 800, "cities", new String[] {"NAME"}, false, false);
    assertTrue(far, far.contains(">North<") && far.contains(">South<"));

    // shown in web Mercator, the map keeps its numbers in degrees after a radius search
    MapServiceServiceLocator maps = new MapServiceServiceLocator();
    maps.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    // Only the display system is changed here; the numeric system is checked after the next
    // search.
    maps.getMapService().setDisplayCoordSys(map, "EPSG:3857");
    soap().searchByRadius(map, 320, 73, 330, "cities", new String[] {"NAME"}, false, false);
    info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    assertTrue(info, info.contains("\"NumericCoordSys\":\"EPSG:4326\""));
  }
}
