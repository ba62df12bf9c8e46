/*
 * Generates PDFs of the test map through the print action and reads them back with iText's
 * PdfReader. It checks the project's title and description in the page text, the page size for
 * each orientation and paper name, and a separate page for the map.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class PrintTest {
  private static PdfReader print(String map, String layout) throws Exception {
    // The layout string is appended unchanged, so each caller starts it with &.
    WebApp.Answer pdf = WebApp.get("map.tools.print.server.GeneratePdf.do?mapInstanceKey=" + map + "&width=600&height=400" + layout);
    assertEquals(200, pdf.status);
    assertTrue(pdf.body.startsWith("%PDF"));
    return new PdfReader(pdf.bytes);
  }

  @Test
  public void printsTheMapWithTheProjectsTitleAndDescription() throws Exception {
    Project.map();
    WebApp.Answer saved = WebApp.post("servlet/Edit/UpdateProjectMetadata/" + StringUtil.encode(Project.KEY), "title",
        "Cities of Quebec", "description", "Where people live");
    assertEquals(saved.toString(), 302, saved.status);
    // The print is made from a newly opened map instance, after the metadata update above.
    PdfReader pdf = print(Project.open(), "&orientation=portrait&dimension=a4");
    assertEquals(1, pdf.getNumberOfPages());
    String text = new PdfTextExtractor(pdf).getTextFromPage(1);
    assertTrue(text, text.contains("Cities of Quebec"));
    assertTrue(text, text.contains("Where people live"));
  }

  @Test
  public void laysThePageOutAsAsked() throws Exception {
    String map = Project.map();
    Rectangle a4 = print(map, "&orientation=portrait&dimension=a4").getPageSizeWithRotation(1);
    // A4 is 595 by 842 points and letter is 612 points wide; the delta of 1 allows for rounding.
    assertEquals(595, a4.getWidth(), 1);
    assertEquals(842, a4.getHeight(), 1);
    Rectangle landscape = print(map, "&orientation=landscape&dimension=a4").getPageSizeWithRotation(1);
    assertEquals(842, landscape.getWidth(), 1);
    // a size the library doesn't know gives letter; the map may have a page to itself
    PdfReader letter = print(map, "&orientation=portrait&dimension=nosuch&mapInNewPage=on");
    assertEquals(612, letter.getPageSizeWithRotation(1).getWidth(), 1);
    // mapInNewPage=on puts the map on a page of its own, which gives two pages.
    assertEquals(2, letter.getNumberOfPages());
  }
}
