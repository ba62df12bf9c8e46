/*
 * Drives the mobile pages over HTTP and checks the HTML they return. The first test stores a map
 * state under the token m2 through the REST map service, then asks the mobile info page, by that
 * token and a pixel, which features lie there. The second seeds a project's owner and properties
 * in the database before reading its details page. The third checks that a path under _/ redirects
 * to the mobile home.
 */
package com.obbelio.test.mobile;

import com.obbelio.test.ws.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URLEncoder;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The mobile pages: the features under a tap on the token's map, a project's details, a shared link. */
public class MobileInfoTest {

  @Test
  public void aTapOnTheMapListsTheFeaturesUnderIt() throws Exception {
    // The map is 400 pixels square over bounds 4 units wide, so one pixel spans 0.01 unit and the
    // pixel 100,100 asked for below lies a quarter of the way into each axis.
    String state = "{\"token\":\"m2\",\"mapKey\":\"" + Project.key() + "\",\"sessionful\":true,"
        + "\"config\":{\"mapWidth\":400,\"mapHeight\":400,\"unit\":\"km\"},"
        + "\"bounds\":{\"xmin\":9,\"ymin\":18,\"xmax\":13,\"ymax\":22}}";
    // The JSON state must be URL-encoded to travel as a query parameter, and the info request
    // below depends on this call having stored it under the token m2.
    assertEquals(200, WebApp.get("rest/Map?m=getZoom&state=" + URLEncoder.encode(state, "UTF-8")).status);

    WebApp.Answer info = WebApp.get("mobile.Info.do?token=m2&mouseX=100&mouseY=100");
    assertEquals(info.toString(), 200, info.status);
    assertTrue(info.body, info.body.contains("<h2>cities</h2>") && info.body.contains("North"));
    // South being absent shows the page lists only the features under the tapped pixel, not every
    // feature of the layer.
    assertTrue(info.body, !info.body.contains("South"));
  }

  @Test
  public void theDetailsOfAProjectNameItsOwners() throws Exception {
    String key = Project.key();
    WebApp.addUser("ann", "secret");
    try (java.sql.Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", Project.NAME, "ann", "owner");
      // The date is one day of milliseconds after the epoch, so in any server time zone the year
      // shown is the epoch's, which the assertion below looks for.
      WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?), (?, ?, ?), (?, ?, ?)", Project.NAME, "title", "Cities",
          Project.NAME, "description", "Two cities", Project.NAME, "date", "86400000");
    }
    // the mobile map, opened first, sets the session's locale
    assertEquals(200, WebApp.get("map.navigator.wsnav.WSNav.do?mobile=true&width=320&height=480&workspaceKey=" + key).status);
    WebApp.Answer meta = WebApp.get("mobile.Meta.do?workspaceKey=" + key);
    assertEquals(meta.toString(), 200, meta.status);
    assertTrue(meta.body, meta.body.contains("<h1>Cities</h1>") && meta.body.contains("<p>Two cities</p>"));
    // ann is listed because of the owner row inserted above.
    assertTrue(meta.body, meta.body.contains("1970") && meta.body.contains("<li>ann ann</li>"));
  }

  @Test
  public void aSharedLinkLeadsToTheMobileHome() throws Exception {
    WebApp.Answer link = WebApp.get("_/anything");
    assertEquals(link.toString(), 302, link.status);
    assertTrue(link.location, link.location.endsWith("/ui/base/pub/mobile/home.do"));
  }
}
