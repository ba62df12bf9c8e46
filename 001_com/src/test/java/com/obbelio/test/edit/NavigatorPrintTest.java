/*
 * Exercises the navigator's print flow. Project.state stores the map's state under the token
 * print1 with bounds -76..-71 by 45..47. The print page must point at the image action for that
 * token. Features saved under the same token are drawn onto the 800 by 600 print image, and the
 * test checks the result at the centre pixel. The save and draw are done twice: once with decimal
 * coordinates and once with whole-number coordinates.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;

public class NavigatorPrintTest {
  @Test
  public void printsTheNavigatorsMapWithTheFeaturesDrawnOnIt() throws Exception {
    Project.map();
    Project.state("print1", Project.open());
    WebApp.Answer page = WebApp.get("map.navigator.wsnav.printMap.printMap.do?token=print1");
    assertEquals(200, page.status);
    assertTrue(page.body, page.body.contains("map.navigator.wsnav.printMap.PrintMapImage.do?token=print1"));

    // a red line the user drew across the middle of the view
    WebApp.Answer saved = WebApp.post("map.navigator.wsnav.printMap.PrintMapSaveFeatures.do", "token", "print1", "features",
        "[[{\"type\":\"line\",\"points\":[{\"x\":-76.0,\"y\":46.0},{\"x\":-71.0,\"y\":46.0}],\"strokeColor\":\"#ff0000\","
            + "\"strokeOpacity\":\"1\",\"strokeWidth\":\"6\"}]]");
    assertEquals(200, saved.status);
    WebApp.Answer image = WebApp.get("map.navigator.wsnav.printMap.PrintMapImage.do?token=print1&transparency=0");
    assertEquals(200, image.status);
    BufferedImage picture = ImageIO.read(new ByteArrayInputStream(image.bytes));
    // the print size of the settings
    assertEquals(800, picture.getWidth());
    assertEquals(600, picture.getHeight());
    Color middle = new Color(picture.getRGB(400, 300));
    // The thresholds accept any strongly red colour, not exactly #ff0000, so smoothing at the
    // stroke's edge does not fail the check.
    assertTrue(middle.toString(), middle.getRed() > 200 && middle.getGreen() < 80 && middle.getBlue() < 80);

    // the same line at whole-number coordinates, which the JSON parser reads as whole numbers
    assertEquals(200, WebApp.post("map.navigator.wsnav.printMap.PrintMapSaveFeatures.do", "token", "print1", "features",
        "[[{\"type\":\"line\",\"points\":[{\"x\":-76,\"y\":46},{\"x\":-71,\"y\":46}],\"strokeColor\":\"#ff0000\","
            + "\"strokeOpacity\":\"1\",\"strokeWidth\":\"6\"}]]").status);
    image = WebApp.get("map.navigator.wsnav.printMap.PrintMapImage.do?token=print1&transparency=0");
    assertEquals(200, image.status);
    middle = new Color(ImageIO.read(new ByteArrayInputStream(image.bytes)).getRGB(400, 300));
    assertTrue(middle.toString(), middle.getRed() > 200 && middle.getGreen() < 80 && middle.getBlue() < 80);
  }
}
