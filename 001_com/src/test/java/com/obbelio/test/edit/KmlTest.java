/*
 * Turns on the KML export for the test project, fetches its KML through the REST map service, and
 * checks the ground overlay's bounds and view format. The overlay address found in the KML's href
 * is then requested with a fixed bounding box and width. It is sent under different User-Agent
 * headers and tokens to check that only a Google Earth client holding the project's token receives
 * an image.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class KmlTest {
  /** What Google Earth gets from the overlay's address, for the view it shows. */
  private static byte[] overlay(String href, String userAgent) throws Exception {
    // The added parameters fill in the viewFormat the KML declares, a box from -76,45 to -71,47 at
    // 300 pixels wide, which is why the image is expected to be 300 wide.
    HttpURLConnection overlay = (HttpURLConnection) new URL(href + "&BBOX=-76,45,-71,47&mapWidth=300&imageKey=a.png").openConnection();
    overlay.setRequestProperty("User-Agent", userAgent);
    assertEquals(200, overlay.getResponseCode());
    try (InputStream in = overlay.getInputStream()) {
      return in.readAllBytes();
    }
  }

  @Test
  public void exportsTheMapToGoogleEarthAsAGroundOverlay() throws Exception {
    Project.map();
    WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateExportKml/" + StringUtil.encode(Project.KEY), "customizer",
        "com.obbelio.map.tools.exportkml.ExportKmlCustomizer", "useExportKmlMapToolInfo", "on");
    assertEquals(saved.toString(), 302, saved.status);
    WebApp.Answer kml = WebApp.get("rest/Map?m=getKml&privateToken=true&workspaceKey=" + StringUtil.encode(Project.KEY));
    assertEquals(200, kml.status);
    // the project's first view, in long/lat
    assertTrue(kml.body, kml.body.contains("<east>-69.6161") && kml.body.contains("<west>-77.3838"));
    assertTrue(kml.body, kml.body.contains("<viewFormat>BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;mapWidth=[horizPixels]"));
    // The href is XML-escaped in the KML, so &amp; is turned back into & before it is used as a
    // URL.
    String href = kml.body.replaceAll("(?s).*<href>([^<]*)</href>.*", "$1").replace("&amp;", "&");
    assertTrue(href, href.contains("/kms/ui/base/pub/GetGroundOverlayGEDesktop.do?workspaceKey=" + StringUtil.encode(Project.KEY)
        + "&count=0&"));

    BufferedImage image = ImageIO.read(new ByteArrayInputStream(overlay(href, "GoogleEarth/7.3")));
    assertEquals(300, image.getWidth());
    // only Google Earth, and only with the project's private token, gets the picture
    assertEquals(0, overlay(href, "Mozilla/5.0").length);
    // Replacing the token's digits and minus sign with 42 makes a wrong token, which also gets an
    // empty body.
    assertEquals(0, overlay(href.replaceAll("privateToken=[-0-9]*", "privateToken=42"), "GoogleEarth/7.3").length);
  }
}
