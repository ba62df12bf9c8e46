/*
 * Checks the status servlet's zoom-to and measure readings, and the named-view servlet's bounds,
 * on the shared project. Both tests end by zooming back to the workspace's own view, so the other
 * tests on the same map instance see the original extent.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;

import com.obbelio.test.WebApp;

import org.junit.Test;

/** Zooming to a centre, reading the map's measures and showing a named view. */
public class ViewsTest {
  private static String ok(String path) throws Exception {
    WebApp.Answer a = WebApp.get(path);
    assertEquals(a.toString(), 200, a.status);
    return a.body;
  }

  @Test
  public void zoomToMovesTheMapAndMeasuresAreRoundedToAPixel() throws Exception {
    String key = Project.map();
    String status = "servlet/tools.status./";
    // The zoom and centre are given in map units and degrees, and the servlet answers with the
    // plain text "ok".
    assertEquals("ok", ok(status + "ZoomTo?mapInstanceKey=" + key + "&zoom=250&centerX=-72.123456&centerY=46.5"));
    // a pixel is about 0.005 degree wide: two decimals, truncated
    assertEquals("-72.12", ok(status + "GetMeasureOf?mapInstanceKey=" + key + "&name=centerX"));
    assertEquals("46.50", ok(status + "GetMeasureOf?mapInstanceKey=" + key + "&name=centerY"));
    assertEquals("250", ok(status + "GetMeasureOf?mapInstanceKey=" + key + "&name=zoom"));
    // An unknown measure name reads as "0", not as an error.
    assertEquals("0", ok(status + "GetMeasureOf?mapInstanceKey=" + key + "&name=other"));
    // Restores the centre (-71.5, 46.25) and 500 km zoom that the .WOR file sets.
    ok(status + "ZoomTo?mapInstanceKey=" + key + "&zoom=500&centerX=-71.5&centerY=46.25");
  }

  @Test
  public void showingANamedViewCentresTheMapOnIt() throws Exception {
    String key = Project.map();
    String nv = "servlet/tools.nv.server./";
    // bounds around (-73.5, 45.5)
    String[] b = ok(nv + "UpdateZoom?mapInstanceKey=" + key + "&longitude=-73.5&latitude=45.5&zoom=100")
        .replaceAll("[\\[\\]\\s]", "").split(",");
    assertEquals(-73.5, (Double.parseDouble(b[0]) + Double.parseDouble(b[2])) / 2, 1e-6);
    assertEquals(45.5, (Double.parseDouble(b[1]) + Double.parseDouble(b[3])) / 2, 1e-6);
    // Puts the map back on the workspace's view for the other tests.
    ok("servlet/tools.status./ZoomTo?mapInstanceKey=" + key + "&zoom=500&centerX=-71.5&centerY=46.25");
  }
}
