/*
 * Calls the system services of the running web application: conversion of one point or a list, a
 * zoom from an accuracy, pixel and line distances on a given map, and the SOAP helpers for strings
 * and coordinate systems. Expected numbers follow from the geometry: one degree of longitude on
 * the equator is about 111.2 km, and web Mercator x is 6378137 m times the longitude in radians.
 * The last test fixes how the REST layer reports errors.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.ws.client.SystemService;
import com.obbelio.map.ws.client.SystemServiceServiceLocator;
import com.obbelio.test.WebApp;

import org.junit.Test;

/** The system services: coordinate conversion and distance over REST, string encoding over SOAP. */
public class SystemTest {

  /**
   * Points a SOAP locator at this web application.
   */
  static SystemService soap() throws Exception {
    SystemServiceServiceLocator locator = new SystemServiceServiceLocator();
    locator.setSystemServiceEndpointAddress(WebApp.url("services/SystemService"));
    return locator.getSystemService();
  }

  @Test
  public void convertCoordToMercator() throws Exception {
    // 7 degrees is 0.122173 radians, and times 6378137 m that gives the x of 779236.4; the regex
    // leaves the digits after the first decimal free.
    WebApp.Answer json = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:3857&x=7&y=46&output=json");
    assertTrue(json.toString(), json.body.matches("\\{\"Point\":\\{\"srs\":\"EPSG:3857\",\"x\":779236\\.4\\d*,\"y\":5780349\\.2\\d*}}"));
    assertTrue(json.contentType, json.contentType.startsWith("application/json"));
  }

  @Test
  public void conversionsAsXml() throws Exception {
    // Converting into the same system returns the point unchanged, with y written as 46.0 although
    // sent as 46.
    WebApp.Answer xml = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:4326&x=7.5&y=46&output=xml");
    assertTrue(xml.toString(), xml.contentType.startsWith("application/xml"));
    assertEquals(xml.body, "<Point srsName=\"EPSG:4326\">  <coord>    <X>7.5</X>    <Y>46.0</Y>  </coord></Point>",
        xml.body.replaceAll("[\r\n]", ""));

    // The first point's extra holds a < to show it is escaped as &lt; in the attribute; the second
    // has none and gets an empty extra.
    String coords = java.net.URLEncoder.encode("[{\"x\":7.5,\"y\":46.0,\"extra\":\"a<b\"},{\"x\":1.0,\"y\":2.0}]", "UTF-8");
    xml = WebApp.get("rest/System?m=convertCoords&srs1=EPSG:4326&srs2=EPSG:4326&output=xml&coords=" + coords);
    assertEquals(xml.body, "<Points>  <Point srsName=\"EPSG:4326\" extra=\"a&lt;b\">    <coord>      <X>7.5</X>      <Y>46.0</Y>    </coord>  </Point>"
        + "  <Point srsName=\"EPSG:4326\" extra=\"\">    <coord>      <X>1.0</X>      <Y>2.0</Y>    </coord>  </Point></Points>",
        xml.body.replaceAll("[\r\n]", ""));

    // 10 km at (10, 20) comes back as about 0.09, close to 10 / 111.2 degrees.
    xml = WebApp.get("rest/System?m=convertAccuracy&accuracy=10&unit=km&srs=EPSG:4326&x=10&y=20&output=xml");
    assertTrue(xml.body, xml.body.matches("<Zoom unit=\"km\">0\\.09\\d*</Zoom>"));
  }

  @Test
  public void distanceBetweenTwoPixels() throws Exception {
    // a map one degree wide on the equator, 100 pixels: its left and right edges are ~111 km apart
    WebApp.Answer answer = WebApp.get("rest/System?m=getDistance&srs=EPSG:4326&mapWidth=100&mapHeight=100"
        + "&xmin=0&ymin=-0.5&xmax=1&ymax=0.5&px1=0&py1=50&px2=100&py2=50&unit=km");
    assertEquals(answer.toString(), 200, answer.status);
    // Commas are removed first, as the number may carry grouping separators.
    double km = Double.parseDouble(answer.body.trim().replace(",", ""));
    // One degree on the equator, about 111.2 km, within 0.2.
    assertEquals(111.2, km, 0.2);
  }

  @Test
  public void convertCoordsKeepsEachExtra() throws Exception {
    // Each point's extra is carried into its result, in order; the second point, at the origin,
    // maps to a y of 0.
    String coords = java.net.URLEncoder.encode("[{\"x\":7.0,\"y\":46.0,\"extra\":\"a\"},{\"x\":0.0,\"y\":0.0,\"extra\":\"b\"}]", "UTF-8");
    WebApp.Answer answer = WebApp.get("rest/System?m=convertCoords&srs1=EPSG:4326&srs2=EPSG:3857&coords=" + coords);
    org.json.JSONArray points = new org.json.JSONArray(answer.body);
    assertEquals(2, points.length());
    org.json.JSONObject a = points.getJSONObject(0).getJSONObject("Point");
    org.json.JSONObject b = points.getJSONObject(1).getJSONObject("Point");
    assertEquals("EPSG:3857 a b", a.getString("srs") + " " + a.getString("extra") + " " + b.getString("extra"));
    assertEquals(779236.4, a.getDouble("x"), 0.1);
    assertEquals(5780349.2, a.getDouble("y"), 0.1);
    assertEquals(0, b.getDouble("y"), 1e-6);
    // whole numbers, written without a fraction
    answer = WebApp.get("rest/System?m=convertCoords&srs1=EPSG:4326&srs2=EPSG:3857&coords="
        + java.net.URLEncoder.encode("[{\"x\":7,\"y\":46}]", "UTF-8"));
    // Coordinates given as whole numbers give the same result.
    assertEquals(779236.4, new org.json.JSONArray(answer.body).getJSONObject(0).getJSONObject("Point").getDouble("x"), 0.1);
  }

  @Test
  public void lineDistanceIsPartialOrTotal() throws Exception {
    // three pixels along the equator of a map one degree wide, 100 pixels: segments of 0.5 and 0.25 degree
    String map = "rest/System?m=getDistance&srs=EPSG:4326&mapWidth=100&mapHeight=100&xmin=0&ymin=-0.5&xmax=1&ymax=0.5&unit=km&line="
        + java.net.URLEncoder.encode("{\"line\":[{\"x\":\"0\",\"y\":\"50\"},{\"x\":\"50\",\"y\":\"50\"},{\"x\":\"75\",\"y\":\"50\"}]}", "UTF-8");
    // PARTIAL answers with the last segment, 0.25 degree or 27.8 km, and a total of 55.6 km, the
    // first 0.5-degree segment; TOTAL answers with both, 83.4 km.
    org.json.JSONObject partial = new org.json.JSONObject(WebApp.get(map + "&measureType=PARTIAL").body);
    org.json.JSONObject total = new org.json.JSONObject(WebApp.get(map + "&measureType=TOTAL").body);
    assertEquals(27.8, Double.parseDouble(partial.getString("segment").replace(",", "")), 0.1);
    assertEquals(55.6, Double.parseDouble(partial.getString("total").replace(",", "")), 0.1);
    assertEquals(83.4, Double.parseDouble(total.getString("total").replace(",", "")), 0.1);
  }

  @Test
  public void soapEncodesAndNamesCoordSys() throws Exception {
    // Only known answers are pinned: the encoded form of kms and the SRS name of one coordinate
    // system string.
    assertEquals("6b6d73", soap().stringEncode("kms"));
    assertEquals("EPSG:4326", soap().getCoordSysSRSName("CoordSys Earth Projection 1, 104"));
  }

  @Test
  public void errorsAnswer500WithTheirMessage() throws Exception {
    // Without m the service has nothing to run; each error comes back as 500 with its message in
    // the body.
    WebApp.Answer noMethod = WebApp.get("rest/System");
    assertEquals(500, noMethod.status);
    assertTrue(noMethod.body, noMethod.body.contains("Missing parameter: m"));

    WebApp.Answer noKey = WebApp.get("rest/MappingSession?m=createMapInstanceKey");
    assertEquals(500, noKey.status);
    assertTrue(noKey.body, noKey.body.contains("Missing parameter: workspaceKey"));

    // A value that is not a number also gives 500; its message is not checked.
    WebApp.Answer notANumber = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:3857&x=seven&y=46");
    assertEquals(500, notANumber.status);

    WebApp.Answer unknown = WebApp.get("rest/System?m=noSuchMethod");
    assertEquals(500, unknown.status);
    assertTrue(unknown.body, unknown.body.contains("Unknown method: noSuchMethod"));
  }
}
