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
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** A ranged theme on the regions made over SOAP (ThematicService), as the map draws it, and its legend image. */
public class SoapThemeTest {

  static ThematicService soap() throws Exception {
    ThematicServiceServiceLocator locator = new ThematicServiceServiceLocator();
    locator.setThematicServiceEndpointAddress(WebApp.url("services/ThematicService"));
    return locator.getThematicService();
  }

  /** The pixels of the colour on the navigator's map within the box of long/lat. */
  static int count(String key, int rgb, double x0, double y0, double x1, double y1) throws Exception {
    BufferedImage map = ImageIO.read(new ByteArrayInputStream(WebApp.get("servlet/tools.nav.server./Map?mapInstanceKey=" + key
        + "&format=image/png").bytes));
    MapJ mapJ = MapStore.getMapWrapper(key).getMapJ();
    DoublePoint a = mapJ.transformNumericToScreen(new DoublePoint(x0, y1));
    DoublePoint b = mapJ.transformNumericToScreen(new DoublePoint(x1, y0));
    int n = 0;
    for (int x = Math.max(0, (int) a.x); x < Math.min(map.getWidth(), b.x); x++) {
      for (int y = Math.max(0, (int) a.y); y < Math.min(map.getHeight(), b.y); y++) {
        n += (map.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void rangedThemeOnRegionsWithItsLegend() throws Exception {
    String key = Project.map();
    ThematicService service = soap();
    String id = service.createRangedTheme(key, "ByPop", "REGIONS", "POP", 0xFFFF00, 0x0000FF, 2, 1, 0,
        "{\"desc\":\"Dialog\",\"size\":10,\"color\":0}", "Population", "by region", false, "{\"language\":\"en\",\"country\":\"CA\"}");
    assertNotNull(id);
    LayerInterface theme = MapStore.getMapWrapper(key).getWorkspace().getGeoset().findLayerByID(Integer.parseInt(id));
    assertTrue(String.valueOf(theme), theme instanceof RangedTheme);
    assertEquals("REGIONS", ((RangedTheme) theme).getParent().getName());
    // each region in its range's colour (West 100, East 400, each the largest of its range), over the regions' red global style
    assertTrue(count(key, 0xFFFF00, -100, 30, -80, 50) > 100);
    assertTrue(count(key, 0x0000FF, -80, 30, -60, 60) > 100);
    byte[] legend = service.getThematicLegendImage(key, id);
    assertNotNull(legend);
    assertTrue(ImageIO.read(new ByteArrayInputStream(legend)).getHeight() > 0);
    // a layer named by anything but its number has no legend: the only sign is an empty answer
    assertNull(service.getThematicLegendImage(key, "REGIONS"));
  }
}
