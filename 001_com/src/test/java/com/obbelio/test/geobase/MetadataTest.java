/*
 * Checks the page that lists the key and value pairs stored in a table's .TAB file. Each check
 * sets up the geobase project, asks for the page in English, and then looks for the table's
 * \KOREM\JDBC\Table pair. The same pair must appear on the stored metadata page that the answer
 * links to. A folder and a workspace file given in its place must both come back with the error
 * key not.table.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import org.junit.Test;

/** A table's metadata (ui/base/pub/geobase/TableMetadata): the pairs of its .TAB, for tables only. */
public class MetadataTest {
  /**
   * Builds the request to the metadata action for one path in the project folder, after setting up
   * the project and switching the session's language to English.
   */
  private static WebApp.Answer metadata(String params) throws Exception {
    Data.project();
    WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
    return WebApp.get("ui/base/pub/geobase/TableMetadata.do?root=Projects+Files&folder=" + Data.PROJECT + "&params=" + params);
  }

  @Test
  public void showsTheMetadataOfATable() throws Exception {
    WebApp.Answer answer = metadata(Data.PROJECT + "/" + Data.TABLE + ".TAB");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains("<td>\\KOREM\\JDBC\\Table</td><td>" + Data.TABLE + "</td>"));
    // With (?s), the dot also matches newlines, so the whole body is replaced by the path captured
    // after "/kms/". If the body has no such link, replaceAll returns it unchanged and the GET
    // below uses the whole body as its path.
    String stored = answer.body.replaceAll("(?s).*href=\"/kms/(map.metadata.struts.DisplayMetadata.do[^\"]*)\".*", "$1");
    answer = WebApp.get(stored);
    assertTrue(answer.body, answer.body.contains("<td>\\KOREM\\JDBC\\Table</td><td>" + Data.TABLE + "</td>"));
  }

  @Test
  public void makesTheKmlOfATableFromItsFolderPage() throws Exception {
    // the KML link of the table's row on its folder's page, for an administrator who authors
    WebApp.Answer answer = WebApp.get(WebApp.link(Data.folderPage("gbkml"), "value=\"" + Data.PROJECT + "/" + Data.TABLE + ".TAB\"", "KML"));
    assertTrue(answer.body, answer.body.contains("Features of " + Data.PROJECT + "/" + Data.TABLE + ".TAB read; no KML file is made."));
  }

  @Test
  public void sendsAFolderOrAWorkspaceBackAsNotATable() throws Exception {
    // The first path is the project folder itself and the second is its workspace file. Each must
    // give the same error key.
    for (String params : new String[] {Data.PROJECT, Data.PROJECT + "/" + Data.PROJECT + ".WOR"}) {
      Data.project();
      assertEquals("not.table", Data.error("ui/base/pub/geobase/TableMetadata.do?root=Projects+Files&folder=" + Data.PROJECT
          + "&params=" + params));
    }
  }
}
