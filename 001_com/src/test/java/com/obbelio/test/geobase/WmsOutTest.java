/*
 * Queries the web app's own WMS endpoint for a prepared project. GetCapabilities is checked for
 * the project's layer name, SRS and its own URL, and version negotiation is checked to pick the
 * 1.3.0 or the 1.1.1 document. getMap and red are shared helpers, also used by NewTableTest:
 * getMap fetches a 120x80 PNG of a bounding box, and red counts strongly red pixels near a point.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The server's own WMS: GetCapabilities and GetMap over a project at ui/base/pub/wms/out/service.do. */
public class WmsOutTest {
  @Test
  public void getCapabilitiesListsTheProjectsTheWmsUserMayView() throws Exception {
    Data.project();
    WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.1.1");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains("<WMT_MS_Capabilities"));
    assertTrue(answer.body, answer.body.contains("<Name>" + Data.key() + "</Name>"));
    assertTrue(answer.body, answer.body.contains("<SRS>EPSG:4326</SRS>"));
    assertTrue(answer.body, answer.body.contains("ui/base/pub/wms/out/service.do?VERSION=1.1.1"));
  }

  @Test
  public void answersInTheHighestVersionNotAboveTheAskedOne() throws Exception {
    Data.project();
    // Each pair is the asked version and the expected root element. 1.3.0, no version or anything
    // above 1.3.0 gives WMS_Capabilities, while 1.1.1 and anything below, even 0.9, gives
    // WMT_MS_Capabilities.
    String[][] cases = {{"1.3.0", "<WMS_Capabilities"}, {"", "<WMS_Capabilities"}, {"1.4", "<WMS_Capabilities"},
        {"1.1.1", "<WMT_MS_Capabilities"}, {"1.0.0", "<WMT_MS_Capabilities"}, {"0.9", "<WMT_MS_Capabilities"}};
    for (String[] c : cases) {
      WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetCapabilities"
          + (c[0].isEmpty() ? "" : "&VERSION=" + c[0]));
      assertTrue(c[0] + answer.body, answer.body.contains(c[1]));
    }
    WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0");
    // In 1.3.0 the SRS element becomes CRS, and the document refers to a schema served by the app
    // itself.
    assertTrue(answer.body, answer.body.contains("<CRS>EPSG:4326</CRS>"));
    assertTrue(answer.body, answer.body.contains("ui/base/pub/wms/out/capabilities_1_3_0.xsd"));
  }

  /**
   * Asks for version 1.1.1 in EPSG:4326 at 120x80 pixels. It fails the calling test unless the
   * answer is a 200 image/png, and otherwise returns the decoded image.
   */
  static BufferedImage getMap(String layers, String bbox) throws Exception {
    WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS="
        + layers + "&SRS=EPSG:4326&BBOX=" + bbox + "&WIDTH=120&HEIGHT=80&FORMAT=image/png");
    assertEquals(answer.toString(), 200, answer.status);
    assertEquals("image/png", answer.contentType);
    return ImageIO.read(new ByteArrayInputStream(answer.bytes));
  }

  /** The red pixels (of the towns' symbols) within 4 pixels of x, y. */
  static int red(BufferedImage image, int x, int y) {
    int n = 0;
    // The 9x9 window around (x,y) is clipped to the image's edges, so a point near a border is
    // checked over fewer pixels.
    for (int j = Math.max(0, y - 4); j <= Math.min(image.getHeight() - 1, y + 4); j++) {
      for (int i = Math.max(0, x - 4); i <= Math.min(image.getWidth() - 1, x + 4); i++) {
        int rgb = image.getRGB(i, j);
        // A pixel counts as red when its red channel is above 200 and its green and blue channels
        // are both below 60.
        n += ((rgb >> 16) & 255) > 200 && ((rgb >> 8) & 255) < 60 && (rgb & 255) < 60 ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void getMapDrawsTheProjectInTheAskedSize() throws Exception {
    Data.project();
    BufferedImage image = getMap(Data.key(), "5,15,17,23");
    assertEquals(120, image.getWidth());
    assertEquals(80, image.getHeight());
    // 0.1 degree a pixel from (5, 23) at the top left: the towns at (10, 20) and (12, 22)
    assertTrue(red(image, 50, 30) > 0);
    // The town at (12,22) lands at x=(12-5)/0.1=70, y=(23-22)/0.1=10.
    assertTrue(red(image, 70, 10) > 0);
    // Pixel (30,60) is at (8,17), away from both towns, so no red pixel may appear there.
    assertEquals(0, red(image, 30, 60));
  }
}
