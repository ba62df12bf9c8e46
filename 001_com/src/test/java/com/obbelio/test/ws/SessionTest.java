/*
 * Exercises the mapping-session services of the running web application through its REST paths and
 * its SOAP clients, all on the project returned by Project.key. Most tests open a map instance key
 * with openOverRest and pass it to every call. The services share the state stored under that key,
 * so a change made through one (layer visibility, an annotation, a geofence) shows in the map info
 * read through another. The last three tests send a JSON state with a token instead of a key; the
 * server keeps that state, so later calls can name only the token.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obbelio.map.pool.MapInstanceKeyPool;
import com.obbelio.map.pool.MapInstanceKeysPoolsRegistry;
import com.obbelio.map.ws.client.AnnotationServiceServiceLocator;
import com.obbelio.map.ws.client.FeatureSetService;
import com.obbelio.map.ws.client.FeatureSetServiceServiceLocator;
import com.obbelio.map.ws.client.GeofenceService;
import com.obbelio.map.ws.client.GeofenceServiceServiceLocator;
import com.obbelio.map.ws.client.LayerServiceServiceLocator;
import com.obbelio.map.ws.client.MapServiceServiceLocator;
import com.obbelio.map.ws.client.MappingSessionService;
import com.obbelio.map.ws.client.MappingSessionServiceServiceLocator;
import com.obbelio.map.ws.client.ProjectServiceServiceLocator;
import com.obbelio.map.ws.client.SearchServiceServiceLocator;
import com.obbelio.map.ws.search.client.SearchResult;
import com.obbelio.test.WebApp;

import java.net.URLEncoder;

import org.junit.Test;

/** Mapping sessions on a project over REST and SOAP: its map, layers, search and the state token. */
public class SessionTest {

  /**
   * Opens a new map session for the project over REST and returns its key; the answer's own text
   * is the failure message, and trim removes the trailing line end.
   */
  static String openOverRest() throws Exception {
    WebApp.Answer key = WebApp.get("rest/MappingSession?m=createMapInstanceKey&workspaceKey=" + Project.key());
    assertEquals(key.toString(), 200, key.status);
    return key.body.trim();
  }

  /**
   * A fresh locator per call, pointed at this web application instead of the locator's default
   * address.
   */
  static MappingSessionService soapSessions() throws Exception {
    MappingSessionServiceServiceLocator locator = new MappingSessionServiceServiceLocator();
    locator.setMappingSessionServiceEndpointAddress(WebApp.url("services/MappingSessionService"));
    return locator.getMappingSessionService();
  }

  @Test
  public void restSessionGivesMapAndLayers() throws Exception {
    String map = openOverRest();
    // The project opens at a 400 km zoom centred on (10, 20), with one layer, cities, of id 1.
    WebApp.Answer info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map);
    assertTrue(info.body, info.body.contains("\"WorkspaceKey\":\"" + Project.key() + "\""));
    assertTrue(info.body, info.body.contains("\"MapZoom\":{\"unit\":\"km\",\"zoom\":400}"));
    assertTrue(info.body, info.body.contains("{\"id\":1,\"name\":\"cities\""));
    assertEquals("{\"Point\":{\"unit\":\"km\",\"x\":10,\"y\":20}}", WebApp.get("rest/Map?m=getCenter&mapInstanceKey=" + map).body);

    WebApp.Answer xml = WebApp.get("rest/Map?m=getMapInfo&output=xml&mapInstanceKey=" + map);
    assertTrue(xml.body, xml.body.contains("<Workspace key=\"" + Project.key() + "\">"));
    assertTrue(xml.body, xml.body.contains("<LayerInterface id=\"1\" name=\"cities\" isTheme=\"false\">"));
    // Line breaks are removed so the whole XML list compares as one string; the two spaces of
    // indentation remain.
    assertEquals("<LayerInterfaceList size=\"1\">  <LayerInterface id=\"1\" name=\"cities\"/></LayerInterfaceList>",
        WebApp.get("rest/Map?m=getSelectableLayers&output=xml&mapInstanceKey=" + map).body.replaceAll("[\r\n]", ""));

    assertTrue(WebApp.get("rest/Map?m=getLayersStatus&mapInstanceKey=" + map).body.contains("\"visible\":true"));
    // Visibility changed through the Layer service is read back through the Map service, since
    // both act on the state under the same key.
    assertEquals(200, WebApp.get("rest/Layer?m=setVisible&layerId=1&visible=false&mapInstanceKey=" + map).status);
    assertTrue(WebApp.get("rest/Map?m=getLayersStatus&mapInstanceKey=" + map).body.contains("\"visible\":false"));
  }

  @Test
  public void restMapIsMovedAndDrawn() throws Exception {
    String map = openOverRest();
    // setZoomAndCenter answers with the new bounds box; only its srs and the start of xmin are
    // checked.
    WebApp.Answer bounds = WebApp.get("rest/Map?m=setZoomAndCenter&zoom=100&centerX=10.5&centerY=20.5&srs=EPSG:4326&unit=km&mapInstanceKey=" + map);
    assertTrue(bounds.body, bounds.body.startsWith("{\"Box\":{\"srs\":\"EPSG:4326\",\"xmin\":10.01"));
    assertEquals("{\"Zoom\":{\"unit\":\"km\",\"zoom\":100}}", WebApp.get("rest/Map?m=getZoom&mapInstanceKey=" + map).body);
    assertEquals("{\"Point\":{\"unit\":\"km\",\"x\":10.5,\"y\":20.5}}", WebApp.get("rest/Map?m=getCenter&mapInstanceKey=" + map).body);

    WebApp.Answer image = WebApp.get("rest/Map?m=getImage&width=300&height=200&mapInstanceKey=" + map);
    assertTrue(image.contentType, image.contentType.startsWith("image/png"));
    // The PNG is decoded to prove the bytes form a real image of the requested 300 by 200 pixels.
    java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(image.bytes));
    assertEquals("300x200", png.getWidth() + "x" + png.getHeight());
  }

  @Test
  public void kmlOfAMapOrOfAProject() throws Exception {
    // getKml takes either a session key or a project key, and both answers must name the project.
    WebApp.Answer ofMap = WebApp.get("rest/Map?m=getKml&mapInstanceKey=" + openOverRest());
    WebApp.Answer ofProject = WebApp.get("rest/Map?m=getKml&workspaceKey=" + Project.key());
    for (WebApp.Answer kml : new WebApp.Answer[] {ofMap, ofProject}) {
      assertTrue(kml.toString(), kml.contentType.startsWith("application/vnd.google-earth.kml+xml"));
      assertTrue(kml.body, kml.body.contains("<kml xmlns=\"http://earth.google.com/kml/2.1\">\n<GroundOverlay>"));
      assertTrue(kml.body, kml.body.contains("workspaceKey=" + Project.key()));
    }
    // 95 percent translucent: an alpha of 13, two hex digits before the white colour
    WebApp.Answer translucent = WebApp.get("rest/Map?m=getKml&transparent=true&transparency=95&mapInstanceKey=" + openOverRest());
    // The 0d before ffffff is 13 in hex, about 5 percent of 255.
    assertTrue(translucent.body, translucent.body.contains("<color>0dffffff</color>"));
  }

  @Test
  public void soapSessionLivesUntilReleased() throws Exception {
    // A session opened over SOAP also answers through the Map service, with the same 400 km zoom
    // as over REST.
    String map = soapSessions().createMapInstanceKey(Project.key());
    assertTrue(soapSessions().isMapSessionAlive(map));
    MapServiceServiceLocator locator = new MapServiceServiceLocator();
    locator.setMapServiceEndpointAddress(WebApp.url("services/MapService"));
    assertEquals(400.0, locator.getMapService().getZoom(map), 1e-9);
    // After release the key no longer counts as alive.
    soapSessions().releaseMapSession(map);
    assertFalse(soapSessions().isMapSessionAlive(map));
  }

  @Test
  public void soapLayerServiceGivesTheLayerData() throws Exception {
    LayerServiceServiceLocator locator = new LayerServiceServiceLocator();
    locator.setLayerServiceEndpointAddress(WebApp.url("services/LayerService"));
    // Layer "1" is the cities layer; line breaks are removed so the fragments can be matched
    // across lines.
    String data = locator.getLayerService().getData(openOverRest(), "1", false).replaceAll("[\r\n]", "");
    assertTrue(data, data.contains("<Name>WSCITIES</Name>"));
    // The layer has an integer ID and a string NAME, and its first row is ID 1, North.
    assertTrue(data, data.contains("<AttNameTyped Type=\"integer\">ID</AttNameTyped><AttNameTyped Type=\"string\">NAME</AttNameTyped>"));
    assertTrue(data, data.contains("<AttValue isNull=\"false\">1</AttValue><AttValue isNull=\"false\">North</AttValue>"));
    assertTrue(data, data.contains("<AttValue isNull=\"false\">South</AttValue>"));
  }

  @Test
  public void soapSelectsWithinARegion() throws Exception {
    String map = openOverRest();
    FeatureSetServiceServiceLocator locator = new FeatureSetServiceServiceLocator();
    locator.setFeatureSetServiceEndpointAddress(WebApp.url("services/FeatureSetService"));
    FeatureSetService features = locator.getFeatureSetService();
    // Five x, y pairs, the last repeating the first: a box from 9 to 11 east and 20.5 to 21.5
    // north that holds North at (10, 21) but not South.
    double[] aroundNorth = {9, 20.5, 11, 20.5, 11, 21.5, 9, 21.5, 9, 20.5};
    // The call returns how many features it selected, here 1.
    assertEquals(1, features.setSelectionWithRegion(map, "1", aroundNorth, "EPSG:4326", false));
    String selection = features.getSelection(map, false);
    assertTrue(selection, selection.contains(">North<") && !selection.contains(">South<"));
    // Removing the selection brings its size to 0.
    features.removeSelection(map);
    assertEquals(0, features.getSelectionSize(map));
  }

  @Test
  public void soapListsProjectsAndAddsAnnotations() throws Exception {
    String map = openOverRest();
    ProjectServiceServiceLocator projects = new ProjectServiceServiceLocator();
    projects.setProjectServiceEndpointAddress(WebApp.url("services/ProjectService"));
    // The list includes the test project under the name wsdemo, with its workspace key.
    String list = projects.getProjectService().getProjectList(null, null);
    assertTrue(list, list.contains("<Project><Name>wsdemo</Name><WorkspaceKey>" + Project.key() + "</WorkspaceKey>"));

    AnnotationServiceServiceLocator annotations = new AnnotationServiceServiceLocator();
    annotations.setAnnotationServiceEndpointAddress(WebApp.url("services/AnnotationService"));
    // Adding a point to a new annotation layer creates that layer and returns its id: 2, the next
    // after the cities layer.
    String layer = annotations.getAnnotationService().addPoint(map, "notes", "p1", 10.2, 20.2, null, "here", null);
    String info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    assertEquals("2", layer);
    assertTrue(info, info.contains("\"LayerInterfaceList\":[{\"id\":2,\"name\":\"notes\""));
    // a circle in the default style, whose fill is a pattern
    assertEquals("3", annotations.getAnnotationService().addCircularRegion(map, "circles", "c1", 10, 20, 50, "km", null, "round", null));
  }

  @Test
  public void soapGeofencesAreAddedAndRemoved() throws Exception {
    String map = openOverRest();
    GeofenceServiceServiceLocator locator = new GeofenceServiceServiceLocator();
    locator.setGeofenceServiceEndpointAddress(WebApp.url("services/GeofenceService"));
    GeofenceService fences = locator.getGeofenceService();
    try {
      // Yards are refused with a RemoteException; reaching fail means the call was accepted.
      fences.addGeofence(map, "f0", 10, 20, 50, "yd", null, null, null);
      fail("a yard is no unit of a geofence");
    } catch (java.rmi.RemoteException e) {
      // refused
    }
    // Adding a geofence returns the id it was given; the next call also names the coordinate
    // system of its centre and the unit of its radius.
    assertEquals("f1", fences.addGeofence(map, "f1", 10, 20, 50, "km", null, "Symbol (35,255,12)", "centre"));
    // (10, 19) in web Mercator metres
    assertEquals("f2", fences.addGeofence(map, "f2", 1113194.9079327357, 2154935.915085893, 50, "EPSG:3857", "km", null, null, "south"));
    // The fences sit in two layers per session, named after the map key: one for regions and one
    // for points.
    String info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    assertTrue(info, info.contains("\"name\":\"Geofence_regions_" + map + "\"") && info.contains("\"name\":\"Geofence_points_" + map + "\""));
    // The regions layer's id is not fixed, so it is read from the map info.
    java.util.regex.Matcher regions = java.util.regex.Pattern.compile("\"id\":(\\d+),\"name\":\"Geofence_regions_").matcher(info);
    assertTrue(regions.find());
    // Both fences have a 50 km radius and centres (10, 20) and (10, 19), about 111 km apart, so
    // the point (10, 19) lies in f2 only.
    String atSouth = LayerServiceTest.soap().searchAtPoint(map, regions.group(1), null, 10, 19, false, "EPSG:4326");
    assertTrue(atSouth, atSouth.contains(">f2<") && !atSouth.contains(">f1<"));
    // removeAll takes both geofence layers away.
    fences.removeAll(map);
    info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    assertFalse(info, info.contains("Geofence_"));
  }

  @Test
  public void searchAtPointFindsTheCity() throws Exception {
    // 640 x 480 pixels over the 400 km wide map centred on (10, 20): "North" (10, 21) is at (320, 73)
    String map = openOverRest();
    // The REST and SOAP searches below both take pixels, not coordinates.
    WebApp.Answer hit = WebApp.get("rest/Search?m=searchAtPoint&mouseX=320&mouseY=73&returnGeometryInfo=false&mapInstanceKey=" + map);
    assertTrue(hit.body, hit.body.contains("North") && !hit.body.contains("South"));
    // Pixel (100, 400) hits no city and is answered with an empty layer list, not an error.
    WebApp.Answer miss = WebApp.get("rest/Search?m=searchAtPoint&mouseX=100&mouseY=400&returnGeometryInfo=false&mapInstanceKey=" + map);
    assertEquals("{\"SearchResult\":{\"layers\":[]}}", miss.body);

    SearchServiceServiceLocator locator = new SearchServiceServiceLocator();
    locator.setSearchServiceEndpointAddress(WebApp.url("services/SearchService"));
    // The SOAP call gives the same hit as a typed result: one layer, cities.
    SearchResult result = locator.getSearchService().searchAtPoint(map, 320, 73);
    assertEquals(1, result.getLayers().length);
    assertEquals("cities", result.getLayers()[0].getName());
  }

  @Test
  public void stateTokenCarriesTheMapBetweenCalls() throws Exception {
    // The state carries the token, project key, map size and bounds; with sessionful true the
    // server keeps a map session for it.
    String state = "{\"token\":\"t1\",\"mapKey\":\"" + Project.key() + "\",\"sessionful\":true,"
        + "\"config\":{\"mapWidth\":400,\"mapHeight\":200,\"unit\":\"km\"},"
        + "\"bounds\":{\"xmin\":9,\"ymin\":19.5,\"xmax\":11,\"ymax\":20.5}}";
    // The state is URL-encoded as a query value; the call sets the zoom and stores the state under
    // t1.
    WebApp.Answer zoom = WebApp.get("rest/Map?m=setZoom&zoom=100&state=" + URLEncoder.encode(state, "UTF-8"));
    assertEquals(zoom.toString(), 200, zoom.status);
    // Read by its token, the state shows the new zoom, the original map width and the numeric
    // session key the server added.
    WebApp.Answer kept = WebApp.get("rest/State?m=getState&token=t1");
    assertTrue(kept.body, kept.body.contains("\"zoom\":100"));
    assertTrue(kept.body, kept.body.contains("\"mapWidth\":400"));
    assertTrue(kept.body, kept.body.matches(".*\"mapInstanceKey\":\"\\d+\".*"));

    // An unknown token yields no state, so the call falls back to demanding a map session key and
    // fails with 500.
    WebApp.Answer lost = WebApp.get("rest/Map?m=getZoom&token=unknown");
    assertEquals(500, lost.status);
    assertTrue(lost.body, lost.body.contains("Missing parameter: mapInstanceKey"));
  }

  @Test
  public void aReloadOfThePoolSettingsClosesThePreloadPoolItReplaces() throws Exception {
    // The %s is filled with a different token per call, so each call starts a state of its own;
    // poolName picks the preload pool named default.
    String state = "{\"token\":\"%s\",\"mapKey\":\"" + Project.key() + "\",\"sessionful\":true,\"poolName\":\"default\","
        + "\"config\":{\"mapWidth\":200,\"mapHeight\":100},\"bounds\":{\"xmin\":9,\"ymin\":19.5,\"xmax\":11,\"ymax\":20.5}}";
    WebApp.Answer zoom = WebApp.get("rest/Map?m=setZoom&zoom=100&state=" + URLEncoder.encode(String.format(state, "t3"), "UTF-8"));
    assertEquals(zoom.toString(), 200, zoom.status);
    MapInstanceKeysPoolsRegistry pools = MapInstanceKeysPoolsRegistry.get();
    // The pool in use before the reload.
    MapInstanceKeyPool replaced = pools.getMapInstanceKeyPreloads().get("default");
    // what a change of the settings file (WEB-INF/mapInstanceKeyPools.properties) sets off
    pools.getConfig().refresh();
    // The old pool must refuse with IllegalStateException; fail runs only if it still hands out an
    // instance.
    try {
      replaced.getStatefulMapInstanceKey(Project.key());
      fail("the replaced preload pool still makes map instances");
    } catch (IllegalStateException closed) {
    }
    // A new state after the reload still gets a map, from the pool that replaced the old one.
    zoom = WebApp.get("rest/Map?m=setZoom&zoom=100&state=" + URLEncoder.encode(String.format(state, "t4"), "UTF-8"));
    assertEquals(zoom.toString(), 200, zoom.status);
  }

  @Test
  public void anImageCallOlderThanTheLastOneIsDropped() throws Exception {
    String state = "{\"token\":\"t2\",\"mapKey\":\"" + Project.key() + "\",\"sessionful\":true,"
        + "\"config\":{\"mapWidth\":200,\"mapHeight\":100},\"bounds\":{\"xmin\":9,\"ymin\":19.5,\"xmax\":11,\"ymax\":20.5}}";
    // refreshId 2 comes first and is drawn.
    WebApp.Answer second = WebApp.get("rest/Map?m=getImage&refreshId=2&state=" + URLEncoder.encode(state, "UTF-8"));
    assertTrue(second.toString(), second.contentType.startsWith("image/png") && second.bytes.length > 0);
    // refreshId 1 is lower than the last one seen for t2, so the answer has no bytes.
    WebApp.Answer first = WebApp.get("rest/Map?m=getImage&refreshId=1&token=t2");
    assertEquals(0, first.bytes.length);
    // refreshId 3 is newer again and is drawn.
    WebApp.Answer third = WebApp.get("rest/Map?m=getImage&refreshId=3&token=t2");
    assertTrue(third.bytes.length > 0);
  }
}
