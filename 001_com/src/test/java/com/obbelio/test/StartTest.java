package com.obbelio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The started web app answers at one entry point of each kind that web.xml, struts-config.xml and server-config.wsdd register. */
public class StartTest {

  @Test
  public void restServiceConvertsACoordinate() throws Exception {
    WebApp.Answer answer = WebApp.get("rest/System?m=convertCoord&srs1=EPSG:4326&srs2=EPSG:3857&x=10&y=50&output=json");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains("\"x\":1113194.9"));
    assertTrue(answer.body, answer.body.contains("\"y\":6446275.8"));
  }

  @Test
  public void soapServiceAnswersThroughAxis() throws Exception {
    String envelope = "<?xml version=\"1.0\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><stringEncode><s>abc</s></stringEncode></soapenv:Body></soapenv:Envelope>";
    HttpURLConnection connection = (HttpURLConnection) new URL(WebApp.url("services/SystemService")).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
    connection.setRequestProperty("SOAPAction", "\"\"");
    connection.getOutputStream().write(envelope.getBytes(StandardCharsets.UTF_8));
    assertEquals(200, connection.getResponseCode());
    String body = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertTrue(body, body.contains(">616263</stringEncodeReturn>"));
  }

  @Test
  public void commandServletRunsTheDispatcherOfItsPrefixes() throws Exception {
    WebApp.Answer answer = WebApp.get("servlet/Pub/ChangeLang?preferredLocale=fr");
    assertEquals(answer.toString(), 302, answer.status);
    assertTrue(answer.location, answer.location.endsWith("/kms/index.do"));
  }

  @Test
  public void strutsActionRendersAStyleSample() throws Exception {
    WebApp.Answer answer = WebApp.get("map.graphics.samples.StyleOverviewImage.do?w=30&h=30&rendition=Pen%20(3,2,16711680)");
    assertEquals(answer.toString(), 200, answer.status);
    assertEquals("image/png", answer.contentType);
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(answer.bytes));
    assertEquals(30, image.getWidth());
    int red = 0;
    for (int y = 0; y < 30; y++) {
      for (int x = 0; x < 30; x++) {
        int rgb = image.getRGB(x, y);
        if ((rgb >>> 24) > 200 && ((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 60 && (rgb & 0xff) < 60) {
          red++;
        }
      }
    }
    assertTrue("red pen pixels: " + red, red > 20);
  }

  @Test
  public void servletAtItsClassNameAnswers() throws Exception {
    WebApp.Answer answer = WebApp.get("servlet/com.obbelio.locate.LocateServlet");
    assertEquals(200, answer.status);
    assertEquals("Locator service", answer.body);
  }
}
