/*
 * Stores a map state under token m1 through rest/Map's setZoom, then reads its legend from
 * mobile.LegendImage.do. With update=true the legend comes back as JSON holding layer 1's
 * visibility flags and the token; without it, the answer is a page that links back with
 * update=true. The REST call must come first, because the legend requests carry only the token.
 */
package com.obbelio.test.mobile;

import com.obbelio.test.ws.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The mobile legend of a map whose state the REST services keep in the session under its token. */
public class MobileLegendTest {

  @Test
  public void theLegendOfTheTokensMapListsItsLayers() throws Exception {
    String state = "{\"token\":\"m1\",\"mapKey\":\"" + Project.key() + "\",\"sessionful\":true,"
        + "\"config\":{\"mapWidth\":400,\"mapHeight\":200,\"unit\":\"km\"},"
        + "\"bounds\":{\"xmin\":9,\"ymin\":19.5,\"xmax\":11,\"ymax\":20.5}}";
    assertEquals(200, WebApp.get("rest/Map?m=setZoom&zoom=1000&state=" + URLEncoder.encode(state, "UTF-8")).status);

    WebApp.Answer json = WebApp.get("mobile.LegendImage.do?update=true&token=m1");
    assertEquals(json.toString(), 200, json.status);
    // The body is compared as an exact string, so the spacing and key order of the JSON must
    // match.
    assertEquals("{\"layer\" : {\"1\" : {\"layerVisibilities\" : \"true\", \"layersVisible\" : \"true\"}}, "
        + "\"frames\" : {}, \"token\" : \"m1\"}", json.body);

    WebApp.Answer page = WebApp.get("mobile.LegendImage.do?token=m1");
    assertTrue(page.body, page.body.contains("mobile.LegendImage.do?token=") && page.body.contains("&update=true"));
  }
}
