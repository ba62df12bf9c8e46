package com.obbelio.test.nav;

import static com.obbelio.test.nav.MapTest.NAV;
import static com.obbelio.test.nav.MapTest.map;
import static com.obbelio.test.nav.MapTest.open;
import static com.obbelio.test.nav.MapTest.red;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** Panning and zooming through UpdateZoom: the view the client sends, changed by the operation, as the server answers it. */
public class NavigationTest {
  /** The view of the project's opening map on a 640 by 480 image. */
  private static final String VIEW = "&width=640&height=480&xmin=-0.45&ymin=-0.3375&xmax=0.45&ymax=0.3375";

  private static double[] zoom(String key, String operation, String parameters) throws Exception {
    WebApp.Answer answer = WebApp.get(NAV + "UpdateZoom?mapInstanceKey=" + key + "&operation=" + operation + VIEW + parameters);
    assertEquals(answer.toString(), 200, answer.status);
    String[] numbers = answer.body.replaceAll("[\\[\\]\\s]", "").split(",");
    double[] bounds = new double[4];
    for (int i = 0; i < 4; i++) {
      bounds[i] = Double.parseDouble(numbers[i]);
    }
    return bounds;
  }

  private static void assertBounds(double[] expected, double[] actual) {
    for (int i = 0; i < 4; i++) {
      assertEquals(java.util.Arrays.toString(actual), expected[i], actual[i], 1e-6);
    }
  }

  @Test
  public void panMovesTheDrawnFeaturesWithTheDrag() throws Exception {
    String key = open(Project.key());
    // a drag of 100 pixels to the right moves the view 100 * 0.9 / 640 degrees to the west
    assertBounds(new double[] {-0.590625, -0.3375, 0.309375, 0.3375}, zoom(key, "PAN", "&x1=320&y1=240&x2=420&y2=240"));
    BufferedImage image = map(key);
    assertTrue(red(image, 278, 133) > 10);
    assertEquals(0, red(image, 178, 133));
    // a click without a drag centres the view on the clicked point
    assertBounds(new double[] {-0.45, -0.16875, 0.45, 0.50625}, zoom(key, "PAN", "&x1=320&y1=120&x2=320&y2=120"));
  }

  @Test
  public void zoomInAndOutCentreOnTheClickedPointAndHalveOrDoubleTheView() throws Exception {
    String key = open(Project.key());
    assertBounds(new double[] {0, -0.084375, 0.45, 0.253125}, zoom(key, "ZOOM_IN", "&centerX=480&centerY=180"));
    assertBounds(new double[] {-0.675, -0.590625, 1.125, 0.759375}, zoom(key, "ZOOM_OUT", "&centerX=480&centerY=180"));
  }

  @Test
  public void zoomToARectangleOfTheImage() throws Exception {
    String key = open(Project.key());
    // in: the rectangle's pixels become the view (the image's y goes down)
    assertBounds(new double[] {0, -0.16875, 0.225, 0}, zoom(key, "ZOOM_IN_BBOX", "&x1=320&y1=240&x2=480&y2=360"));
    // out: the whole view shrinks into the rectangle, here half the image around its centre
    assertBounds(new double[] {-0.9, -0.675, 0.9, 0.675}, zoom(key, "ZOOM_OUT_BBOX", "&x1=160&y1=120&x2=480&y2=360"));
  }

  @Test
  public void customViewFromBoundsOrFromCentreAndScale() throws Exception {
    String key = open(Project.key());
    // the bounds are widened to the image's proportions
    assertBounds(new double[] {-4.0 / 3, -1, 4.0 / 3, 1}, zoom(key, "CUSTOM", "&x1=-1&y1=-1&x2=1&y2=1"));
    // 50 km wide (the project's distance unit) around 0.3, 0
    double[] bounds = zoom(key, "CUSTOM", "&latitude=0&longitude=0.3&zoom=50");
    assertEquals(0.3, (bounds[0] + bounds[2]) / 2, 1e-9);
    assertEquals(50 / 111.32, bounds[2] - bounds[0], 1e-3);
  }

  @Test
  public void projectLimitsRewindAZoomBeyondThem() throws Exception {
    String key = open(Project.key("navlimits", "mapEventListeners", "com.obbelio.map.server.BoundsLimiterListener", "zoom.unit", "km",
        "zoom.max", "150", "zoom.min", "60", "bounds.xmin", "-1", "bounds.ymin", "-1", "bounds.xmax", "1", "bounds.ymax", "1"));
    double[] view = {-0.45, -0.3375, 0.45, 0.3375};
    // 200 km wide is beyond zoom.max, 50 km below zoom.min
    assertBounds(view, zoom(key, "ZOOM_OUT", "&centerX=320&centerY=240"));
    assertBounds(view, zoom(key, "ZOOM_IN", "&centerX=320&centerY=240"));
    // a view that leaves the bounds
    assertBounds(view, zoom(key, "PAN", "&x1=640&y1=240&x2=0&y2=240"));
    // within every limit
    assertBounds(new double[] {-0.3375, -0.3375, 0.5625, 0.3375}, zoom(key, "PAN", "&x1=320&y1=240&x2=240&y2=240"));
  }
}
