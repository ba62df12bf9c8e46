/*
 * Creates a ranged theme on the regions through the SOAP thematic service of the running
 * application. It then checks in the server's map store that the new layer is a RangedTheme over
 * REGIONS, and that its legend comes back as a readable image. soap points the generated locator
 * at the application's services/ThematicService address.
 */
package com.obbelio.test.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.ws.client.ThematicService;
import com.obbelio.map.ws.client.ThematicServiceServiceLocator;
import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A ranged theme on the regions made over SOAP (ThematicService), and its legend image. */
public class SoapThemeTest {

  static ThematicService soap() throws Exception {
    ThematicServiceServiceLocator locator = new ThematicServiceServiceLocator();
    // The endpoint comes from WebApp.url, so the client calls this test's server rather than the
    // locator's default address.
    locator.setThematicServiceEndpointAddress(WebApp.url("services/ThematicService"));
    return locator.getThematicService();
  }

  @Test
  public void rangedThemeOnRegionsWithItsLegend() throws Exception {
    String key = Project.map();
    ThematicService service = soap();
    // The theme's id comes back as text, and the next lines parse it as the layer number.
    String id = service.createRangedTheme(key, "ByPop", "REGIONS", "POP", 0xFFFF00, 0xFF0000, 2, 1, 0,
        "{\"desc\":\"Dialog\",\"size\":10,\"color\":0}", "Population", "by region", false, "{\"language\":\"en\",\"country\":\"CA\"}");
    assertNotNull(id);
    // MapStore is read in process, which works because the server answering the SOAP call runs in
    // this JVM.
    LayerInterface theme = MapStore.getMapWrapper(key).getWorkspace().getGeoset().findLayerByID(Integer.parseInt(id));
    assertTrue(String.valueOf(theme), theme instanceof RangedTheme);
    assertEquals("REGIONS", ((RangedTheme) theme).getParent().getName());
    byte[] legend = service.getThematicLegendImage(key, id);
    assertNotNull(legend);
    // ImageIO.read returns null for bytes it cannot decode, so a reply that is not an image fails
    // here with a NullPointerException.
    assertTrue(ImageIO.read(new ByteArrayInputStream(legend)).getHeight() > 0);
    // a layer named by anything but its number has no legend: the only sign is an empty answer
    assertNull(service.getThematicLegendImage(key, "REGIONS"));
  }
}
