/*
 * Drives the find tool's advanced search over HTTP on the shared test project and checks which
 * features the result page lists. The find helper posts the form and expects a 302 redirect. It
 * then follows that redirect and returns the 200 page's body. The test first reads the form, so
 * that the field option it searches by is known to exist.
 */
package com.obbelio.test.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import org.junit.Test;

/** The find tool: searching chosen fields of the layers for a value. */
public class FindTest {
  /**
   * The field is an option value from the form, such as 1:1, which the form labels CITIES.NAME;
   * the search runs against the map instance named by key.
   */
  private static String find(String key, String field, String mode, String value) throws Exception {
    WebApp.Answer search = WebApp.post("map.tools.find.AdvancedSearch.do", "mapInstanceKey", key,
        "fieldsNameSelect", field, "searchMode", mode, "searchValue", value);
    assertEquals(search.toString(), 302, search.status);
    WebApp.Answer result = WebApp.follow(search);
    assertEquals(result.toString(), 200, result.status);
    return result.body;
  }

  @Test
  public void findsTheFeaturesWhoseFieldHoldsTheValue() throws Exception {
    String key = Project.map();
    String form = WebApp.get("ui/base/pub/find/Find.jsp?mapInstanceKey=" + key).body;
    assertTrue(form, form.contains("value=\"1:1\"/>CITIES.NAME"));

    // Of the five cities, only Beta and Delta hold "ta", so Alpha must not appear.
    String contains = find(key, "1:1", "contains", "ta");
    assertTrue(contains, contains.contains(">NAME: Beta</a>") && contains.contains(">NAME: Delta</a>"));
    assertFalse(contains, contains.contains("Alpha"));
    // the details of the first feature found, Beta: its population
    assertTrue(contains, contains.contains("<dd>200</dd>"));

    String equals = find(key, "1:2", "equals", "300");
    assertTrue(equals, equals.contains(">POP: 300</a>"));
    // Splitting on target="zoom" gives one piece more than the number of zoom links. Only Gamma
    // has POP 300, so two pieces minus one gives the expected single match.
    assertEquals(equals, 1, equals.split("target=\"zoom\"").length - 1);
  }
}
