/*
 * Checks a project's design pages as its logged-in author would, by matching fragments of their
 * HTML. The class setup creates the project "designed", registers its author and logs in once for
 * all tests. page builds each request under the author's design path with the encoded key and
 * requires a 200 answer. Changes are posted straight to their actions and confirmed by loading the
 * page again.
 */
package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** The design pages of a project, as its author sees them. */
public class DesignTest {
  /**
   * The encoded key that each design URL and each form carries as workspaceKey.
   */
  private static final String KEY = StringUtil.encode("designed");

  @BeforeClass
  public static void project() throws Exception {
    Project.create("designed", "ann");
    WebApp.addUser("ann", "secret", "Author");
    WebApp.login("ann", "secret");
  }

  /**
   * path must have no query of its own, since the key is appended after a question mark. For
   * example, InitTemplate.do is requested as
   * ui/base/author/edit/design/InitTemplate.do?workspaceKey=<key>.
   */
  private static String page(String path) throws Exception {
    WebApp.Answer page = WebApp.get("ui/base/author/edit/design/" + path + "?workspaceKey=" + KEY);
    assertEquals(page.toString(), 200, page.status);
    return page.body;
  }

  @Test
  public void theToolsDesignListsTheToolsWithTheirCustomizers() throws Exception {
    String page = page("tools/initToolsDesign.do");
    // Before any save, the classic layout is checked and the search tool's box is offered
    // unchecked.
    assertTrue(page, page.contains("value=\"classic\" checked"));
    assertTrue(page, page.contains("ui/base/author/edit/design/SearchMapToolCustomizerInit.do?workspaceKey=" + KEY));
    String use = "tool.com.obbelio.map.tools.search.SearchMapToolInfo.use";
    assertTrue(page, page.contains("name=\"" + use + "\" value=\"true\">"));

    // the author's choice, the tool in no group of its own
    WebApp.Answer saved = WebApp.post("map.edit.design.struts.SaveToolsDesign.do", "workspaceKey", KEY, "type", "classic", use, "true",
        "transparency", "50");
    // The save redirects back to the tools design with error=ok. On reload, the same box carries
    // checked.
    assertTrue(saved.location, saved.location.endsWith("initToolsDesign.do?workspaceKey=" + KEY + "&error=ok"));
    page = page("tools/initToolsDesign.do");
    assertTrue(page, page.contains("name=\"" + use + "\" value=\"true\" checked>"));
  }

  @Test
  public void theSearchCustomizerListsThePointLayersAndTheirFields() throws Exception {
    String page = page("SearchMapToolCustomizerInit.do");
    // Layer 1, cities, is listed with each of its fields, ID and NAME, in its own field span.
    assertTrue(page, page.contains("data-id=\"1\">cities: <span class=\"field\">ID</span> <span class=\"field\">NAME</span>"));
  }

  @Test
  public void theCompassCustomizerOffersTheScalesOfTheProjectsZoom() throws Exception {
    String page = page("CompassAndScaleMapToolCustomiserInit.do");
    // Only the unit and at least one scale option are checked, not which scales are offered.
    assertTrue(page, page.contains("unit: km"));
    assertTrue(page, page.contains("<option"));
  }

  @Test
  public void theAuthorChoosesTheProjectsTemplateOrGoesBackToTheDefault() throws Exception {
    String page = page("InitTemplate.do");
    assertTrue(page, page.contains("value=\"base\">"));
    // the default template ships: the preview the page shows and the style sheet its selection names
    String preview = page.replaceAll("(?s).*<img src=\"/kms/([^\"]*)\".*", "$1");
    assertEquals(preview, 200, WebApp.get(preview).status);
    assertEquals(200, WebApp.get(preview.replace("preview.png", "navigator.css")).status);
    // Selecting base answers with the page showing it checked, and a fresh load agrees. Posting an
    // empty name leaves base listed but unchecked.
    page = WebApp.post("map.edit.design.struts.SelectTemplate.do", "templateName", "base").body;
    assertTrue(page, page.contains("value=\"base\" checked>"));
    assertTrue(page("InitTemplate.do").contains("value=\"base\" checked>"));
    page = WebApp.post("map.edit.design.struts.SelectTemplate.do", "templateName", "").body;
    assertTrue(page, page.contains("value=\"base\">"));
  }

  @Test
  public void aNewProjectIsOfferedTheProjectionsByCategory() throws Exception {
    // the session's language, as the server's servlet pages set it
    WebApp.get("servlet/publisher.server./Ping");
    WebApp.Answer page = WebApp.get("map.edit.NewProjectDisplay.do");
    // the server's list of projections, its first one chosen when the default isn't in it
    assertTrue(page.toString(), page.body.contains("<optgroup label=\"Longitude / Latitude\">\n<option value=\"1, 0\" selected>Longitude / Latitude</option>"));
    // A projection with an EPSG code is listed in the same group, not selected.
    assertTrue(page.body, page.body.contains("<option value=\"1, 104\">Longitude / Latitude (WGS 84) EPSG:4326</option>"));
  }

  @Test
  public void theFindWizardTakesTheFileChosenInTheFileDialog() throws Exception {
    String wizard = "ui/base/author/find/wizard/selectSSDAction.do?workspaceKey=" + KEY + "&type=address";
    WebApp.Answer page = WebApp.get(wizard);
    assertTrue(page.toString(), page.body.contains("<p>1: "));
    WebApp.Answer dialog = WebApp.get("map.tools.find.wizard.OpenFileDialog.do?workspaceKey=" + KEY + "&type=address");
    // The dialog is not rendered by this request. It redirects to the render URL, whose handlerId
    // is OpenFileDialogu_ followed by the key.
    assertTrue(dialog.location, dialog.location.endsWith("/ui/fd/do/render?handlerId=OpenFileDialogu_" + KEY));
    // a table of the geobase's project files that the author may use
    File streets = new File("target/kms-data/workspaces/streets.TAB");
    // The shared table is a copy of the project's own, registered by its canonical path with a use
    // right for the author.
    Files.copy(Paths.get("target/kms-data/workspaces/designed/cities.TAB"), streets.toPath(), StandardCopyOption.REPLACE_EXISTING);
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", streets.getCanonicalPath());
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", streets.getCanonicalPath(), "ann", "use");
    }
    WebApp.Answer accepted = WebApp.post("servlets.ui.fd.struts.Accept.do", "handlerId", "OpenFileDialogu_" + KEY, "nodes", "streets");
    assertTrue(accepted.location, accepted.location.endsWith("/ui/fd/Exit.jsp?handlerId=OpenFileDialogu_" + KEY));
    page = WebApp.get(wizard);
    // File.separator keeps the expected path matching the platform the server runs on.
    assertTrue(page.body, page.body.contains("value=\"Projects Files" + File.separator + "streets\" readonly>"));
  }
}
