package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class SaveAsTest {
  @Test
  public void savesTheMapAsAnImageInAFormatTheAuthorOffers() throws Exception {
    Project.map();
    WebApp.Answer saved = WebApp.post("servlet/Edit/MapTool/" + StringUtil.encode(Project.KEY), "customizer",
        "com.obbelio.map.tools.saveas.SaveAsMapToolCustomizer", "save_as.format.Png", "true", "save_as.format.Jpeg", "true",
        "use.com.obbelio.map.tools.saveas.SaveAsMapToolInfo", "true");
    assertEquals(saved.toString(), 302, saved.status);
    // the navigator's state of the map, as its page keeps it
    String map = Project.open();
    WebApp.Answer put = WebApp.get("rest/State?m=putState&state=" + URLEncoder.encode("{\"token\":\"saveas1\",\"mapKey\":\""
        + StringUtil.encode(Project.KEY) + "\",\"mapInstanceKey\":\"" + map + "\",\"config\":{\"mapWidth\":300,\"mapHeight\":200,"
        + "\"mimeType\":\"image/png\"},\"bounds\":{\"xmin\":-76,\"ymin\":45,\"xmax\":-71,\"ymax\":47}}", "UTF-8"));
    assertEquals(200, put.status);
    WebApp.Answer choice = WebApp.get("map.tools.saveas.FormatSelection.do?token=saveas1");
    assertTrue(choice.body, choice.body.contains("value=\"save_as.format.Png\""));
    assertTrue(choice.body, choice.body.contains("value=\"save_as.format.Jpeg\""));
    assertFalse(choice.body, choice.body.contains("value=\"save_as.format.Gif\""));

    WebApp.Answer file = WebApp.post("map.tools.saveas.DownloadFile.do", "token", "saveas1", "formatSelectedPropertyKey",
        "save_as.format.Png");
    assertEquals(200, file.status);
    assertTrue(file.contentType, file.contentType.startsWith("application/png"));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
    assertEquals(300, image.getWidth());
    assertEquals(200, image.getHeight());
  }
}
