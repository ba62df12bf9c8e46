/*
 * Creates an annotation at a clicked pixel of the shared map through the annotation tool's
 * servlet, then deletes it through the same servlet's delete form, checking each step in the
 * export of layer 2, read as UTF-16LE text.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.obbelio.test.WebApp;

public class AnnotationTest {
  /** The annotations as the export writes them (the annotation layer follows the project's one layer). */
  private static String annotations(String map) throws Exception {
    return new String(WebApp.get("map.tools.export.ExportData.do?mapInstanceKey=" + map + "&layerID=2").bytes,
        StandardCharsets.UTF_16LE);
  }

  @Test
  public void addsAnAnnotationWhereTheMapWasClickedAndDeletesTheCheckedOne() throws Exception {
    String map = Project.map();
    WebApp.Answer end = WebApp.post("servlet/tools.annotation./CreateAnnotation", "mapInstanceKey", map, "mouseX", "300",
        "mouseY", "200", "description", "meeting point");
    assertEquals(200, end.status);
    assertTrue(end.body, end.body.contains("done"));
    String rows = annotations(map);
    assertTrue(rows, rows.contains("\t\"meeting point\""));

    // The key is taken as the text between the header row's line break and the tab before the
    // description, so this assumes the new annotation is the first data row.
    String key = rows.substring(rows.indexOf("\r\n") + 2, rows.indexOf("\t\"meeting point\""));
    // the tool's delete form: one checkbox a listed annotation, its key beside it
    WebApp.post("servlet/tools.annotation./CreateAnnotation", "mapInstanceKey", map, "mouseX", "0", "mouseY", "0",
        "deletAll", "on", "numberAttribute", "2", "attribute.nom.0", "42", "attribute1", "on", "attribute.nom.1", key);
    // Entry 0 names key 42 with no checkbox, while entry 1 is checked and names the created
    // annotation, whose description must then be gone from the export.
    assertFalse(annotations(map).contains("meeting point"));
  }
}
