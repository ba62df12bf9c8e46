/*
 * Checks the save-as tool. The project's author turns the tool on with PNG and JPEG offered. A
 * navigator state is stored under a token, and the format page must list exactly the enabled
 * formats among those checked. The download then returns an image of the stored state's 300 by 200
 * map size in the chosen format.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class SaveAsTest {
  @Test
  public void savesTheMapAsAnImageInAFormatTheAuthorOffers() throws Exception {
    Project.map();
    // Only the PNG and JPEG format keys are posted as true, so GIF stays off and must be missing
    // from the choices.
    WebApp.Answer saved = WebApp.post("servlet/Edit/MapTool/" + StringUtil.encode(Project.KEY), "customizer",
        "com.obbelio.map.tools.saveas.SaveAsMapToolCustomizer", "save_as.format.Png", "true", "save_as.format.Jpeg", "true",
        "use.com.obbelio.map.tools.saveas.SaveAsMapToolInfo", "true");
    assertEquals(saved.toString(), 302, saved.status);
    // the navigator's state of the map, as its page keeps it
    String map = Project.open();
    // Project.state stores a map config of 300 by 200, and that is the size both downloads are
    // expected to have.
    Project.state("saveas1", map);
    WebApp.Answer choice = WebApp.get("map.tools.saveas.FormatSelection.do?token=saveas1");
    assertTrue(choice.body, choice.body.contains("value=\"save_as.format.Png\""));
    assertTrue(choice.body, choice.body.contains("value=\"save_as.format.Jpeg\""));
    assertFalse(choice.body, choice.body.contains("value=\"save_as.format.Gif\""));

    WebApp.Answer file = WebApp.post("map.tools.saveas.DownloadFile.do", "token", "saveas1", "formatSelectedPropertyKey",
        "save_as.format.Png");
    assertEquals(200, file.status);
    // startsWith allows the content type to carry parameters after the type itself.
    assertTrue(file.contentType, file.contentType.startsWith("application/png"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
    assertEquals(300, image.getWidth());
    assertEquals(200, image.getHeight());

    // a JPEG is sent as JPEG bytes, typed as such
    Project.state("saveas2", map);
    file = WebApp.post("map.tools.saveas.DownloadFile.do", "token", "saveas2", "formatSelectedPropertyKey",
        "save_as.format.Jpeg");
    assertEquals("application/jpeg", file.contentType);
    // Every JPEG file starts with the bytes 0xFF 0xD8. The & 0xFF turns Java's signed byte into 0
    // to 255 before comparing.
    assertEquals(0xFF, file.bytes[0] & 0xFF);
    assertEquals(0xD8, file.bytes[1] & 0xFF);
    assertEquals(300, ImageIO.read(new ByteArrayInputStream(file.bytes)).getWidth());
  }
}
