/*
 * Tests the navigator's browse tool on a points layer. The first test repoints the layer's .TAB
 * from NAVPOINTS to a 25-row NAVMANY table, then follows Browse, the layer's link and the paging
 * links, checking which rows each page holds. The second recolours the layer's symbols in the
 * workspace, ticks rows in the browse table and reads the map's red pixels where the ticked points
 * lie.
 */
package com.obbelio.test.nav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** Browse from the navigator: a layer's table of 25 rows, shown 20 a page, and the table's paging links; the rows ticked in it selected. */
public class BrowsePagingTest {
  @Test
  public void pagingLinksShowTheNextAndPreviousRows() throws Exception {
    Project.keyFor("navbrowse", "viewer", "title", "navbrowse", "tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use", "true");
    File tab = new File("target/kms-data/workspaces/navbrowse/points.TAB");
    String text = new String(Files.readAllBytes(tab.toPath()), StandardCharsets.ISO_8859_1);
    // The swap is made once: a later run on the same data finds NAVMANY already named and skips
    // CREATE TABLE, which would fail on an existing table.
    if (!text.contains("NAVMANY")) {
      try (Connection db = WebApp.database()) {
        WebApp.update(db, "CREATE TABLE NAVMANY (ID INTEGER PRIMARY KEY, NAME VARCHAR(30), X DOUBLE, Y DOUBLE)");
        for (int i = 1; i <= 25; i++) {
          // X runs from 0.01 to 0.25 at a fixed Y of 0.1, and the names row1 to row25 show which
          // page each row lands on.
          WebApp.update(db, "INSERT INTO NAVMANY VALUES (?, ?, ?, ?)", i, "row" + i, i / 100.0, 0.1);
        }
      }
      Files.write(tab.toPath(), text.replace("NAVPOINTS", "NAVMANY").getBytes(StandardCharsets.ISO_8859_1));
    }
    WebApp.Answer page = Project.navigator("navbrowse");
    WebApp.Answer layers = WebApp.get(WebApp.link(page, "Browse"));
    WebApp.Answer table = WebApp.get(WebApp.link(layers, "points"));
    String first = table.body;
    // 25 rows at 20 a page put row20 last on the first page; the closing tag keeps a check on row2
    // from matching row20 or row21.
    assertTrue(first, first.contains("<td>row20</td>") && !first.contains("<td>row21</td>"));
    // The next link's text is > escaped as &gt; in the HTML; the previous link below is &lt;.
    table = WebApp.get(WebApp.link(table, "&gt;"));
    String next = table.body;
    assertTrue(next, next.contains("<td>row21</td>") && next.contains("<td>row25</td>") && !next.contains("<td>row20</td>"));
    String previous = WebApp.get(WebApp.link(table, "&lt;")).body;
    // Going back shows the first page again, starting at row1.
    assertTrue(previous, previous.contains("<td>row1</td>") && !previous.contains("<td>row21</td>"));
  }

  @Test
  public void rowsTickedInTheTableAreSelectedOnTheMap() throws Exception {
    Project.keyFor("navbrowsetick", "viewer", "title", "navbrowsetick", "tool.com.obbelio.map.tools.browse.BrowseTableMapToolInfo.use", "true");
    // the project's points drawn in blue, so that the selection's red shows where it lies
    Path wor = Paths.get("target/kms-data/workspaces/navbrowsetick/navbrowsetick.wor");
    // 16711680 is 0xFF0000 and 255 is 0x0000FF, so the symbols turn from red to blue and any red
    // found later comes from the selection.
    Files.write(wor, new String(Files.readAllBytes(wor), StandardCharsets.ISO_8859_1).replace("Symbol (35,16711680,12)", "Symbol (35,255,12)")
        .getBytes(StandardCharsets.ISO_8859_1));
    WebApp.Answer page = Project.navigator("navbrowsetick");
    WebApp.Answer table = WebApp.get(WebApp.link(WebApp.get(WebApp.link(page, "Browse")), "points"));
    // The form posts the boxes named 1 and 2 as on, ticking the first two rows.
    table = WebApp.submit(table, "servlet/tools.browse.server./UpdateSelection", "1", "on", "2", "on");
    // Splitting on the marker yields one more piece than it has occurrences, hence the minus one.
    assertEquals(table.body, 2, table.body.split("<tr class=\"selected\">").length - 1);
    assertTrue(MapTest.red(MapTest.map(page), 167, 100) > 3 && MapTest.red(MapTest.map(page), 433, 100) > 3);
    // the east row's box cleared: the west row alone stays selected
    WebApp.submit(table, "servlet/tools.browse.server./UpdateSelection", "1", "on");
    assertTrue(MapTest.red(MapTest.map(page), 167, 100) > 3);
    assertEquals(0, MapTest.red(MapTest.map(page), 433, 100));
  }
}
