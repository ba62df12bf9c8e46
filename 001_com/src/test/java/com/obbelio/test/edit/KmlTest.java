/*
 * Checks the map drawn for the Google Maps overlay and the ground overlay exported to Google
 * Earth, against the test project that Project.map() builds once and shares. Each test asks the
 * server for a page or a KML document, takes the image address out of it with a regular
 * expression, fetches that image and checks its pixels, size or status. The session map test also
 * copies the project into a second folder that anonymous users may only view.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

public class KmlTest {
  /** What Google Earth gets from the overlay's address, for the view it shows. */
  private static byte[] overlay(String href, String userAgent) throws Exception {
    // The BBOX and mapWidth appended here play the part of the values that Google Earth puts into
    // the viewFormat template, so the overlay is asked for a 300-pixel-wide image of longitudes
    // -76 to -71 and latitudes 45 to 47.
    HttpURLConnection overlay = (HttpURLConnection) new URL(href + "&BBOX=-76,45,-71,47&mapWidth=300&imageKey=a.png").openConnection();
    overlay.setRequestProperty("User-Agent", userAgent);
    assertEquals(200, overlay.getResponseCode());
    try (InputStream in = overlay.getInputStream()) {
      return in.readAllBytes();
    }
  }

  @Test
  public void theGoogleMapsOverlayDrawsTheLayerInMercator() throws Exception {
    Project.map();
    // The centre is (-73.5, 46), and a zoom of 600000 over a 600 by 400 map gives 1000 Mercator
    // units for each pixel, which the pixel arithmetic below relies on.
    String view = "workspaceKey=" + StringUtil.encode(Project.KEY) + "&x=-73.5&y=46&zoom=600000&mapWidth=600&mapHeight=400";
    String page = WebApp.get("map.server.googlemapsapi.KMSOverlay.do?" + view).body;
    // The page holds the image under /kms/, and WebApp paths are relative to that root. The match
    // keeps only the part after it and turns &amp; back into & so the query string is usable.
    String src = page.replaceAll("(?s).*<img src=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&");
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(WebApp.get(src).bytes));
    CoordTransform mercator = new CoordTransform(CoordSys.longLatDatumless, MapUtils.GOOGLE_COORDSYS);
    DoublePoint center = new DoublePoint(-73.5, 46);
    mercator.forward(center);
    // the blue symbols of the cities' map catalog, at Montreal and at Quebec
    for (DoublePoint city : new DoublePoint[] {new DoublePoint(-73.57, 45.50), new DoublePoint(-71.21, 46.81)}) {
      mercator.forward(city);
      // The image centre is (300, 200). A city 50000 units east of the centre lands at x = 300 +
      // 50 = 350. y is subtracted because image rows grow downward while northings grow upward.
      int x = (int) (300 + (city.x - center.x) / 1000);
      int y = (int) (200 - (city.y - center.y) / 1000);
      int blue = 0;
      // A 20 by 20 window is searched instead of one pixel. More than five pure-blue pixels are
      // enough, which allows for rounding of the projected point and for the symbol's shape.
      for (int i = x - 10; i < x + 10; i++) {
        for (int j = y - 10; j < y + 10; j++) {
          blue += (image.getRGB(i, j) & 0xFFFFFF) == 0x0000FF ? 1 : 0;
        }
      }
      assertTrue(x + "," + y + ": " + blue, blue > 5);
    }
  }

  /** An overlay drawn from the user's own map leaves that map's view as it was. */
  @Test
  public void theOverlayOfASessionMapKeepsItsView() throws Exception {
    Project.map();
    // Project.open() makes a new 600 by 400 map in this session rather than reusing the shared
    // one, so this test can compare that map's pixels before and after.
    String map = "servlet/tools.nav.server./Map?format=image/png&mapInstanceKey=" + Project.open();
    BufferedImage before = ImageIO.read(new ByteArrayInputStream(WebApp.get(map).bytes));
    // This overlay uses a different centre and zoom but passes the session map's mapInstanceKey,
    // which is the case being checked.
    String page = WebApp.get("map.server.googlemapsapi.KMSOverlay.do?x=-60&y=40&zoom=90000&mapWidth=300&mapHeight=200&workspaceKey="
        + StringUtil.encode(Project.KEY) + "&" + map.substring(map.indexOf("mapInstanceKey="))).body;
    assertEquals(200, WebApp.get(page.replaceAll("(?s).*<img src=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&")).status);
    BufferedImage after = ImageIO.read(new ByteArrayInputStream(WebApp.get(map).bytes));
    assertEquals(before.getWidth() + "x" + before.getHeight(), after.getWidth() + "x" + after.getHeight());
    // Identical pixels across the whole 600 by 400 map show that drawing the overlay did not move
    // or rezoom the session map.
    assertTrue(java.util.Arrays.equals(before.getRGB(0, 0, 600, 400, null, 0, 600), after.getRGB(0, 0, 600, 400, null, 0, 600)));

    // the map of a project that the caller may only view, sent with the key of the project it owns, is not drawn
    File own = new File("target/kms-data/workspaces/" + Project.KEY), viewed = new File("target/kms-data/workspaces/kmlviewed");
    viewed.mkdirs();
    Files.copy(new File(own, "cities.TAB").toPath(), new File(viewed, "cities.TAB").toPath());
    // The workspace file is renamed to match the new folder's name, the same layout that Project
    // uses for its own key.
    Files.copy(new File(own, Project.KEY + ".wor").toPath(), new File(viewed, "kmlviewed.wor").toPath());
    try (java.sql.Connection c = WebApp.database()) {
      // Anonymous users get only view rights on the copy, whereas on Project.KEY they are also
      // owner.
      WebApp.update(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "kmlviewed", "anonymous", "view");
    }
    // 15 is the length of "mapInstanceKey=". The key runs up to the next whitespace.
    String nav = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + StringUtil.encode("kmlviewed") + "&width=600&height=400").body;
    // The overlay names the project that the caller owns but carries the instance key of the
    // view-only map. The image request for that mix must be refused with 403.
    page = WebApp.get("map.server.googlemapsapi.KMSOverlay.do?x=-60&y=40&zoom=90000&mapWidth=300&mapHeight=200&workspaceKey="
        + StringUtil.encode(Project.KEY) + "&mapInstanceKey=" + nav.substring(nav.indexOf("mapInstanceKey=") + 15).split("\\s")[0]).body;
    assertEquals(403, WebApp.get(page.replaceAll("(?s).*<img src=\"/kms/([^\"]*)\".*", "$1").replace("&amp;", "&")).status);
  }

  @Test
  public void exportsTheMapToGoogleEarthAsAGroundOverlay() throws Exception {
    Project.map();
    // Turns on the KML export tool for the project. A successful save redirects, hence the 302.
    WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateExportKml/" + StringUtil.encode(Project.KEY), "customizer",
        "com.obbelio.map.tools.exportkml.ExportKmlCustomizer", "useExportKmlMapToolInfo", "on");
    assertEquals(saved.toString(), 302, saved.status);
    WebApp.Answer kml = WebApp.get("rest/Map?m=getKml&privateToken=true&workspaceKey=" + StringUtil.encode(Project.KEY));
    assertEquals(200, kml.status);
    // the project's first view, in long/lat
    assertTrue(kml.body, kml.body.contains("<east>-69.6161") && kml.body.contains("<west>-77.3838"));
    assertTrue(kml.body, kml.body.contains("<viewFormat>BBOX=[bboxWest],[bboxSouth],[bboxEast],[bboxNorth]&amp;mapWidth=[horizPixels]"));
    // The href of the ground overlay is taken from the KML, with &amp; unescaped. count=0 and the
    // project key must appear in it.
    String href = kml.body.replaceAll("(?s).*<href>([^<]*)</href>.*", "$1").replace("&amp;", "&");
    assertTrue(href, href.contains("/kms/ui/base/pub/GetGroundOverlayGEDesktop.do?workspaceKey=" + StringUtil.encode(Project.KEY)
        + "&count=0&"));

    // A width of 300 comes from the mapWidth that overlay() appends.
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(overlay(href, "GoogleEarth/7.3")));
    assertEquals(300, image.getWidth());
    // only Google Earth, and only with the project's private token, gets the picture
    assertEquals(0, overlay(href, "Mozilla/5.0").length);
    // The regular expression replaces the token, which may be negative, with a different number,
    // and the answer must then be empty.
    assertEquals(0, overlay(href.replaceAll("privateToken=[-0-9]*", "privateToken=42"), "GoogleEarth/7.3").length);
  }
}
