/*
 * Adds themes and a legend to the cities layer of a fresh REST session through the SOAP thematic
 * service, and checks each result through the map info or the legend image.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.ws.client.ThematicService;
import com.obbelio.map.ws.client.ThematicServiceServiceLocator;
import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Themes and legends of the cities (points) over SOAP (ThematicService). */
public class ThematicServiceTest {

  /**
   * Points a SOAP locator at this web application.
   */
  static ThematicService soap() throws Exception {
    ThematicServiceServiceLocator locator = new ThematicServiceServiceLocator();
    locator.setThematicServiceEndpointAddress(WebApp.url("services/ThematicService"));
    return locator.getThematicService();
  }

  /**
   * The bytes must decode to an image of positive height.
   */
  static void assertImage(byte[] image) throws Exception {
    assertNotNull(image);
    assertTrue(ImageIO.read(new ByteArrayInputStream(image)).getHeight() > 0);
  }

  @Test
  public void themesAddedToALayerUnderAPieChart() throws Exception {
    String map = SessionTest.openOverRest();
    // The pie chart's answer is its title, built from the listed column.
    assertEquals("Pie chart of ID", soap().createPieChart(map, "1", new Object[] {"ID"}, "pie"));
    String shade = "shade 1 with ID ranges apply all use all Brush (2,16777215,16777215)\n"
        + "  0: 1.5 Symbol (35,255,12) ,\n  1.5: 3 Symbol (35,16711680,12)\n";
    // The same theme is added twice to show a repeat is accepted.
    soap().addTheme(map, "1", shade);
    soap().addTheme(map, "1", shade);
    // a blank line and the next statement after the ranges, a graduated theme of a three-field symbol
    soap().addTheme(map, "1", shade + "\nSet Map\n");
    // A graduated theme whose symbol size varies by square root.
    soap().addTheme(map, "1", "shade 1 with ID graduated 0:0 3:24 Symbol (35,255,12) vary size by \"sqrt\"\n");
    String info = WebApp.get("rest/Map?m=getMapInfo&mapInstanceKey=" + map).body;
    // The added layers appear in the map info with ids 3 and 4.
    assertTrue(info, info.contains("{\"id\":3,") && info.contains("{\"id\":4,"));
  }

  @Test
  public void legendOfALayerByItsColumn() throws Exception {
    String map = SessionTest.openOverRest();
    soap().addLegend(map, "1", "Cities", "NAME");
    assertImage(soap().getThematicLegendImage(map, "1"));
  }
}
