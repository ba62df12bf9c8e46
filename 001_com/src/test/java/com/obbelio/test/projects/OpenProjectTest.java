/*
 * Creates a project viewable by anonymous, opens it into a map instance through the navigator
 * servlet, and checks that the Map command returns a PNG that decodes to a non-empty image.
 */
package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

public class OpenProjectTest {
  /** Opening a project loads its workspace (and its layer over the table) into a map that renders. */
  @Test
  public void opensTheProjectIntoAMap() throws Exception {
    Project.create("Open", "Open cities", "", 1356998400000L, "anonymous", "view");
    WebApp.Answer key = WebApp.get("servlet/tools.nav.server./GetMapInstanceKey?workspaceKey=4f70656e");
    assertEquals(key.toString(), 200, key.status);
    // The instance key is the first whitespace-separated token; no format is given, and the test
    // expects PNG without one.
    WebApp.Answer map = WebApp.get("servlet/tools.nav.server./Map?mapInstanceKey=" + key.body.split("\\s+")[0]);
    assertEquals(map.toString(), 200, map.status);
    assertTrue(map.contentType, map.contentType.contains("png"));
    assertTrue(ImageIO.read(new ByteArrayInputStream(map.bytes)).getWidth() > 0);
  }
}
