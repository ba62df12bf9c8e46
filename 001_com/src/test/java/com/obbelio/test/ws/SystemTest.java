package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.ws.client.SystemService;
import com.obbelio.map.ws.client.SystemServiceServiceLocator;
import com.obbelio.test.WebApp;

import org.junit.Test;

/** The system services: coordinate conversion and distance over REST, string encoding over SOAP. */
public class SystemTest {

  static SystemService soap() throws Exception {
    SystemServiceServiceLocator locator = new SystemServiceServiceLocator();
    locator.setSystemServiceEndpointAddress(WebApp.url("services/SystemService"));
    return locator.getSystemService();
  }

  @Test
  public void convertCoordToMercator() throws Exception {
    WebApp.Answer json = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:3857&x=7&y=46&output=json");
    assertTrue(json.toString(), json.body.matches("\\{\"Point\":\\{\"srs\":\"EPSG:3857\",\"x\":779236\\.4\\d*,\"y\":5780349\\.2\\d*}}"));
    assertTrue(json.contentType, json.contentType.startsWith("application/json"));
  }

  @Test
  public void convertCoordAsXml() throws Exception {
    WebApp.Answer xml = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:4326&x=7.5&y=46&output=xml");
    assertTrue(xml.toString(), xml.contentType.startsWith("application/xml"));
    assertEquals(xml.body, "<Point srsName=\"EPSG:4326\">  <coord>    <X>7.5</X>    <Y>46.0</Y>  </coord></Point>",
        xml.body.replaceAll("[\r\n]", ""));
  }

  @Test
  public void distanceBetweenTwoPixels() throws Exception {
    // a map one degree wide on the equator, 100 pixels: its left and right edges are ~111 km apart
    WebApp.Answer answer = WebApp.get("rest/System?m=getDistance&srs=EPSG:4326&mapWidth=100&mapHeight=100"
        + "&xmin=0&ymin=-0.5&xmax=1&ymax=0.5&px1=0&py1=50&px2=100&py2=50&unit=km");
    assertEquals(answer.toString(), 200, answer.status);
    double km = Double.parseDouble(answer.body.trim().replace(",", ""));
    assertEquals(111.2, km, 0.2);
  }

  @Test
  public void soapEncodesAndNamesCoordSys() throws Exception {
    assertEquals("6b6d73", soap().stringEncode("kms"));
    assertEquals("EPSG:4326", soap().getCoordSysSRSName("CoordSys Earth Projection 1, 104"));
  }

  @Test
  public void errorsAnswer500WithTheirMessage() throws Exception {
    WebApp.Answer noMethod = WebApp.get("rest/System");
    assertEquals(500, noMethod.status);
    assertTrue(noMethod.body, noMethod.body.contains("Missing parameter: m"));

    WebApp.Answer noKey = WebApp.get("rest/MappingSession?m=createMapInstanceKey");
    assertEquals(500, noKey.status);
    assertTrue(noKey.body, noKey.body.contains("Missing parameter: workspaceKey"));

    WebApp.Answer unknown = WebApp.get("rest/System?m=noSuchMethod");
    assertEquals(500, unknown.status);
    assertTrue(unknown.body, unknown.body.contains("Unknown method: noSuchMethod"));
  }
}
