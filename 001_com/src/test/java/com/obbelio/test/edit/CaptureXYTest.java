package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class CaptureXYTest {
  private static double[] xy(String to) {
    return new double[] {Double.parseDouble(to.replaceAll(".*[?]x=([^&]*)&y=.*", "$1")),
        Double.parseDouble(to.replaceAll(".*&y=", ""))};
  }

  @Test
  public void sendsTheLongLatOfTheClickedPixelToTheProjectsReceiver() throws Exception {
    String map = Project.map();
    String to = Project.location("map.tools.capturexy.CaptureXYMapTool.do?mapInstanceKey=" + map + "&pixelX=300&pixelY=200");
    // by default a page of the server shows it; the middle of the 600 by 400 map is the project's centre
    assertTrue(to, to.contains("/kms/ui/base/pub/capturexy/DisplayXY.jsp?x="));
    assertEquals(-73.5, xy(to)[0], 0.01);
    assertEquals(46, xy(to)[1], 0.01);

    // the author names another receiver in the tool's settings
    WebApp.Answer saved = WebApp.post("servlet/Edit/MapTool/" + StringUtil.encode(Project.KEY), "customizer",
        "com.obbelio.map.tools.capturexy.CaptureXYMapToolCustomizer",
        "usecom.obbelio.map.tools.capturexy.CaptureXYMapToolInfo", "true", "captureXY.hostName", "http://localhost/receiver");
    assertEquals(saved.toString(), 302, saved.status);
    // a map opened from now on has it
    to = Project.location("servlet/tools.capturexy.server./CaptureXYPage?mapInstanceKey=" + Project.open() + "&x=0&y=0");
    assertTrue(to, to.startsWith("http://localhost/receiver?x="));
    // the top left corner lies west and north of the centre
    assertTrue(to, xy(to)[0] < -73.5 && xy(to)[1] > 46);
  }
}
