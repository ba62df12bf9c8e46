/*
 * Exports layer 1 of the shared map, the four cities of the test table, as tab-separated UTF-16LE
 * text, and checks that asking for a selection the layer doesn't have gives an empty 200 answer.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.obbelio.test.WebApp;

public class ExportTest {
  @Test
  public void exportsALayerAsTabSeparatedText() throws Exception {
    WebApp.Answer csv = WebApp.get("map.tools.export.ExportData.do?mapInstanceKey=" + Project.map()
        + "&layerID=1&expProperty_fileName=cities.csv");
    assertEquals(200, csv.status);
    assertTrue(csv.contentType, csv.contentType.startsWith("text/x-csv"));
    String text = new String(csv.bytes, StandardCharsets.UTF_16LE);
    // Splitting on CRLF gives the header row plus one row for each of the four cities, five rows
    // in all.
    String[] rows = text.split("\r\n");
    // a byte order mark, then the quoted column names
    assertEquals("\ufeff\"ID\"\t\"NAME\"\t\"POP\"\t\"X\"\t\"Y\"", rows[0]);
    // numbers bare, strings quoted with their quotes doubled
    assertEquals("1\t\"Montreal\"\t1700000\t-73.57\t45.5", rows[1]);
    // The name stored as Saint-Jean "sur" Richelieu comes out with each inner quote doubled inside
    // the outer quotes.
    assertEquals("4\t\"Saint-Jean \"\"sur\"\" Richelieu\"\t95000\t-73.26\t45.31", rows[4]);
    assertEquals(5, rows.length);
  }

  @Test
  public void exportsNothingWhenAskedForASelectionTheLayerHasNot() throws Exception {
    WebApp.Answer none = WebApp.get("map.tools.export.ExportData.do?mapInstanceKey=" + Project.map()
        + "&layerID=1&fsProperty_isSelection=true");
    assertEquals(200, none.status);
    assertEquals(0, none.bytes.length);
  }
}
