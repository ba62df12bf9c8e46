/*
 * Calls the server's own WMS endpoint over plain HTTP with no login. It checks which capabilities
 * document each requested version gets and what that document lists for the prepared project. It
 * also checks that GetMap renders a PNG of the asked size with the project's towns at computed
 * pixels. getMap asserts status and content type before decoding the bytes with ImageIO.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;
import com.obbelio.test.nav.MapTest;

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
    // The project appears as a layer named by Data.key().
    assertTrue(answer.body, answer.body.contains("<Name>" + Data.key() + "</Name>"));
    assertTrue(answer.body, answer.body.contains("<SRS>EPSG:4326</SRS>"));
    // The advertised online resource carries VERSION=1.1.1, the version that was asked for.
    assertTrue(answer.body, answer.body.contains("ui/base/pub/wms/out/service.do?VERSION=1.1.1"));
  }

  @Test
  public void answersInTheHighestVersionNotAboveTheAskedOne() throws Exception {
    Data.project();
    // Each pair is an asked version and the expected root element. 1.4 lies above 1.3.0 and still
    // gets 1.3.0's document, while 1.0.0 and 0.9 get the older 1.1.1 one.
    String[][] cases = {{"1.3.0", "<WMS_Capabilities"}, {"", "<WMS_Capabilities"}, {"1.4", "<WMS_Capabilities"},
        {"1.1.1", "<WMT_MS_Capabilities"}, {"1.0.0", "<WMT_MS_Capabilities"}, {"0.9", "<WMT_MS_Capabilities"}};
    for (String[] c : cases) {
      WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetCapabilities"
          + (c[0].isEmpty() ? "" : "&VERSION=" + c[0]));
      // The version is prefixed to the message so a failing case names itself.
      assertTrue(c[0] + answer.body, answer.body.contains(c[1]));
    }
    WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetCapabilities&VERSION=1.3.0");
    // In 1.3.0 the coordinate system is a CRS element rather than SRS, and the document names its
    // schema.
    assertTrue(answer.body, answer.body.contains("<CRS>EPSG:4326</CRS>"));
    assertTrue(answer.body, answer.body.contains("ui/base/pub/wms/out/capabilities_1_3_0.xsd"));
  }

  static BufferedImage getMap(String layers, String bbox, int width, int height) throws Exception {
    WebApp.Answer answer = WebApp.get("ui/base/pub/wms/out/service.do?SERVICE=WMS&REQUEST=GetMap&VERSION=1.1.1&LAYERS="
        + layers + "&SRS=EPSG:4326&BBOX=" + bbox + "&WIDTH=" + width + "&HEIGHT=" + height + "&FORMAT=image/png");
    assertEquals(answer.toString(), 200, answer.status);
    assertEquals("image/png", answer.contentType);
    return ImageIO.read(new ByteArrayInputStream(answer.bytes));
  }

  @Test
  public void getMapDrawsTheProjectInTheAskedSize() throws Exception {
    Data.project();
    // 12 degrees over 400 pixels and 9 degrees over 300 both give 0.03 a pixel, so the image is
    // not stretched.
    BufferedImage image = getMap(Data.key(), "8.5,15.5,20.5,24.5", 400, 300);
    assertEquals(400, image.getWidth());
    assertEquals(300, image.getHeight());
    // 0.03 degree a pixel from (8.5, 24.5) at the top left: the towns at (10, 20) and (12, 22) at (50, 150) and
    // (117, 83), left of the red licence mark (about x 167-317, y 106-137) and above the "Evaluation" one (from y 210)
    assertTrue(MapTest.red(image, 50, 150) > 10);
    assertTrue(MapTest.red(image, 117, 83) > 10);
    // (50, 83) shares a column with one town and a row with the other but holds neither, so no red
    // is drawn there.
    assertEquals(0, MapTest.red(image, 50, 83));
  }
}
