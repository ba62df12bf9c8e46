/*
 * Checks the project search box end to end. The site index is rebuilt and polled until indexing is
 * done. A navigator state is then registered under the token "tools", and searches through that
 * token must find a city by a word and report nothing for an unknown word.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.net.URLEncoder;

import org.junit.Test;

/** The search box: the site is indexed, then a project's features are found by a word. */
public class SearchTest {
  /**
   * token=tools names the navigator state registered by the request to rest/System.
   */
  private static String search(String word) throws Exception {
    WebApp.Answer a = WebApp.get("map.tools.search.SearchProject.do?token=tools&maxResults=10&searchValue=" + word
        + "&embedHeight=480&unit=km&mapWidth=640&mapHeight=480");
    assertEquals(a.toString(), 200, a.status);
    return a.body;
  }

  @Test
  public void indexedProjectFindsItsFeaturesByWord() throws Exception {
    String key = Project.map();
    WebApp.get("map.search.lucene.IndexSite.do?isReindexing=true");
    // Polls every 500 ms for up to 30 seconds. If it times out, the assertion below fails and
    // shows the last status.
    long end = System.currentTimeMillis() + 30000;
    String status;
    do {
      Thread.sleep(500);
      status = WebApp.get("map.search.lucene.IndexSite.do").body;
    } while (!status.contains("Not Indexing") && System.currentTimeMillis() < end);
    assertEquals("Not Indexing", status);
    // the navigator's state of the project, kept in the session under its token
    WebApp.get("rest/System?m=convertCoord&state=" + URLEncoder.encode(
        "{\"token\":\"tools\",\"sessionful\":\"true\",\"mapKey\":\"" + Project.key() + "\"}", "UTF-8"));

    // The lowercase word finds "Gamma", which comes back wrapped in <b>. The slash of the closing
    // tag is escaped as "<\/b>" in the JSON.
    String found = search("gamma");
    assertTrue(found, found.contains("\"fieldValue\":\"<b>Gamma<\\/b>\""));
    assertTrue(found, found.contains("\"layerName\":\"CITIES\""));
    // The geometry is Gamma's longitude and latitude from the project data.
    assertTrue(found, found.contains("\"geometry\":\"-72.0,46.0\""));
    // No city is named Omega, so the answer carries the no-results status.
    assertTrue(search("Omega").contains("\"status\": \"search.noResults\""));
  }
}
