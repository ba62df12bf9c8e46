package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** Opening a project's map and getting its image through the navigator's commands; the image's size and format. */
public class MapTest {
  static final String NAV = "servlet/tools.nav.server./";

  static String open(String workspaceKey) throws Exception {
    WebApp.Answer answer = WebApp.get(NAV + "GetMapInstanceKey?workspaceKey=" + workspaceKey);
    assertEquals(answer.toString(), 200, answer.status);
    return answer.body.split("\\s")[0];
  }

  public static BufferedImage image(WebApp.Answer answer) throws Exception {
    assertEquals(answer.toString(), 200, answer.status);
    return ImageIO.read(new ByteArrayInputStream(answer.bytes));
  }

  static BufferedImage map(String key) throws Exception {
    return image(WebApp.get(NAV + "Map?mapInstanceKey=" + key + "&format=image/png"));
  }

  /** The map that the navigator's page shows (its image, which the page reloads after a tool's answer). */
  public static BufferedImage map(WebApp.Answer page) throws Exception {
    return image(WebApp.get(page.body.replaceAll("(?s).*<img id=\"map\"[^>]*src=\"/kms/([^\"]+)\".*", "$1")));
  }

  /** The red pixels (of the symbols, the overview's frame and the licence mark) within 6 pixels of x, y. */
  public static int red(BufferedImage image, int x, int y) {
    int n = 0;
    for (int j = Math.max(0, y - 6); j <= Math.min(image.getHeight() - 1, y + 6); j++) {
      for (int i = Math.max(0, x - 6); i <= Math.min(image.getWidth() - 1, x + 6); i++) {
        int rgb = image.getRGB(i, j);
        n += ((rgb >> 16) & 0xff) > 128 && ((rgb >> 8) & 0xff) < 80 && (rgb & 0xff) < 90 ? 1 : 0;
      }
    }
    return n;
  }

  @Test
  public void mapOfAProjectDrawsItsFeatures() throws Exception {
    BufferedImage image = map(open(Project.key()));
    assertEquals(640, image.getWidth());
    assertEquals(480, image.getHeight());
    assertTrue(red(image, 178, 133) > 10);
    assertTrue(red(image, 462, 133) > 10);
    assertEquals(0, red(image, 320, 133));
  }

  @Test
  public void classicNavigatorPageShowsTheMapOfTheProject() throws Exception {
    WebApp.Answer page = WebApp.get("map.navigator.InitMap.do?workspaceKey=" + Project.key() + "&xmin=-0.45&ymin=-0.3&xmax=0.45&ymax=0.3");
    assertEquals(page.toString(), 200, page.status);
    String src = page.body.replaceAll("(?s).*<img id=\"map\" width=\"(\\d+)\" height=\"(\\d+)\" src=\"/kms/([^\"]+)\".*", "$1 $2 $3");
    String[] parts = src.split(" ");
    BufferedImage image = image(WebApp.get(parts[2]));
    assertEquals(600, image.getWidth());
    // the initial view over the settings' 600 by 400 pixels: the west symbol is 133 pixels left of the centre, 100 above
    assertTrue(red(image, 167, 100) > 10);
  }

  @Test
  public void resizingTheMapKeepsItsZoomAndCentre() throws Exception {
    String key = open(Project.key());
    assertEquals("OK", WebApp.get(NAV + "UpdateDeviceBounds?mapInstanceKey=" + key + "&width=300&height=200").body.trim());
    BufferedImage image = map(key);
    assertEquals(300, image.getWidth());
    assertEquals(200, image.getHeight());
    // 0.9 degrees over 300 pixels: the west symbol is 67 pixels left of the centre and 50 above
    assertTrue(red(image, 83, 50) > 10);
  }

  @Test
  public void printImageIsDrawnAtThePrintSizeAndTheMapKeepsItsOwn() throws Exception {
    String key = open(Project.key());
    BufferedImage image = image(WebApp.get("map.tools.nav.server.printMapResize.do?mapInstanceKey=" + key));
    // the settings' map.print.size, 800 by 600: the west symbol is 178 pixels left of the centre, 133 above
    assertEquals(800, image.getWidth());
    assertTrue(red(image, 222, 167) > 10);
    assertEquals(640, map(key).getWidth());
  }

  @Test
  public void formatParameterChoosesTheEncoding() throws Exception {
    String key = open(Project.key());
    for (String format : new String[] {"gif", "jpeg"}) {
      WebApp.Answer answer = WebApp.get(NAV + "Map?mapInstanceKey=" + key + "&format=image/" + format);
      assertEquals("image/" + format, answer.contentType);
      assertTrue(format, red(image(answer), 178, 133) > 10);
    }
  }

  @Test
  public void imageOfAProjectWithoutAMapInstanceIsCachedOnRequest() throws Exception {
    String path = NAV + "Image?workspaceKey=" + Project.key() + "&width=200&height=100&format=image/png";
    BufferedImage image = image(WebApp.get(path));
    assertEquals(200, image.getWidth());
    assertTrue(red(image, 56, 17) > 10);
    File cached = new File("target/kms-data/workspaces/" + Project.KEY + "/cache/" + Project.KEY + "_200_100.gif");
    cached.delete();
    WebApp.Answer answer = WebApp.get(path + "&cache=true");
    assertEquals("image/gif", answer.contentType);
    assertTrue(cached.isFile());
    assertEquals(cached.length(), answer.bytes.length);
  }
}
