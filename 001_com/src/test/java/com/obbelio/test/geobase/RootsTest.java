/*
 * Adds and deletes geobase roots through the geobase servlets and checks each outcome twice: in
 * the code Data.error reads from the answer, and directly in pnsRootReferences, pnsSharedTables
 * and pnsSharedTablesAcl. Tests that need an administrator prepare the project data and log in
 * first. The @After hook logs out, so a later test never inherits a session; the non-administrator
 * test depends on that, since it makes no login of its own. The helpers build the AddGeobase query
 * and count rows through one-parameter prepared statements.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Test;

/**
 * The geobase's roots (servlet/geobase./AddGeobase): a system administrator adds a folder as a
 * root, unless it holds an existing root, lies in one, is missing or its name is taken.
 */
public class RootsTest {
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  /**
   * Both values are UTF-8 URL-encoded, so descriptions with spaces such as "Projects Files" arrive
   * whole. The folder is sent as an absolute path, so a relative File like target/kms-data/maps
   * resolves against the working directory.
   */
  private static String error(String description, File folder) throws Exception {
    return Data.error("servlet/geobase./AddGeobase?description=" + URLEncoder.encode(description, "UTF-8") + "&pathname="
        + URLEncoder.encode(folder.getAbsolutePath(), "UTF-8"));
  }

  /**
   * Counts by description rather than path, so a refused add can be shown to have left no row
   * under the name it tried.
   */
  private static int roots(String description) throws Exception {
    return count("SELECT COUNT(*) FROM pnsRootReferences WHERE description = ?", description);
  }

  /** The rows of a table with that path. */
  private static int rows(String table, String path) throws Exception {
    // Only the path is bound; the table name is joined into the SQL text, so callers pass one of
    // the fixed table names.
    return count("SELECT COUNT(*) FROM " + table + " WHERE pathName = ?", path);
  }

  /**
   * COUNT(*) always yields exactly one row, which is why rs.next() is called without checking its
   * result.
   */
  private static int count(String sql, String value) throws Exception {
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement(sql)) {
      st.setString(1, value);
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  @Test
  public void anAdministratorAddsAFolderAsARoot() throws Exception {
    Data.project();
    File folder = new File("target/kms-data/maps");
    // The add refuses a missing folder with folderNoExists, so the folder has to exist before the
    // request.
    folder.mkdirs();
    Data.loginAdministrator();
    assertTrue(WebApp.get("ui/base/geobase/AddGeobaseService.jsp").body.contains("/servlet/geobase./AddGeobase\">"));
    // "ok" is the servlet's success code; a refusal returns one of the codes checked in the
    // refusal test instead.
    assertEquals("ok", error("Maps", folder));
    assertEquals(1, roots("Maps"));
    // the geobase page, where the menu leads, lists the new root with its folder's link
    String page = WebApp.get("ui/base/geobase/GeobaseService.jsp?error=ok").body;
    assertTrue(page, page.contains("<p>Done.</p>"));
    assertTrue(page, page.contains("ShowFolderService.jsp?root=Maps&folder=\">Maps</a>"));
  }

  @Test
  public void anAdministratorRemovesARootAndNotASiblingsTables() throws Exception {
    Data.project();
    File folder = new File("target/kms-data/shelf");
    folder.mkdirs();
    Data.loginAdministrator();
    assertEquals("ok", error("Shelf", folder));
    // a root whose path begins with this one's, as the database may hold one (the add form refuses it), with a shared table
    String sibling = folder.getAbsolutePath() + "2";
    // The table lies under the sibling, so its path also begins with the Shelf root's path:
    // ".../shelf2/t.TAB" starts with ".../shelf". Deleting Shelf must therefore not match rows by
    // plain prefix.
    String table = new File(sibling, "t.TAB").getPath();
    try (Connection db = Data.db()) {
      WebApp.update(db, "INSERT INTO pnsRootReferences VALUES (?, ?)", sibling, "Shelf 2");
      WebApp.update(db, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", table);
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", table, "gbadmin", "owner");
    }
    assertTrue(WebApp.get("ui/base/geobase/GeobaseService.jsp").body.contains("<input type=\"checkbox\" name=\"params\" value=\"Shelf\">"));
    assertEquals("ok", Data.error("servlet/geobase./DeleteGeobase?params=Shelf"));
    // Counts are never negative, so a zero sum proves the root row and any table or ACL rows at
    // its path are each gone.
    assertEquals(0, roots("Shelf") + rows("pnsSharedTables", folder.getAbsolutePath()) + rows("pnsSharedTablesAcl", folder.getAbsolutePath()));
    // Two means the sibling's one shared-table row and its one ACL row both survived.
    assertEquals(2, rows("pnsSharedTables", table) + rows("pnsSharedTablesAcl", table));
    // "Shelf+2" is the encoded "Shelf 2", so the inserted sibling root is removed as well.
    assertEquals("ok", Data.error("servlet/geobase./DeleteGeobase?params=Shelf+2"));
  }

  @Test
  public void refusesAFolderHoldingOrInARootAMissingOneOrATakenName() throws Exception {
    Data.project();
    Data.loginAdministrator();
    // The case with the name "Projects Files" below gets descriptionExists for the same folder
    // that gets includeRoot here, so a taken name is reported before containment.
    assertEquals("includeRoot", error("Data", new File("target/kms-data")));
    assertEquals("rootIncluded", error("Project", Data.project()));
    assertEquals("folderNoExists", error("Missing", new File("target/kms-data/missing")));
    assertEquals("descriptionExists", error("Projects Files", new File("target/kms-data")));
    // A zero sum means none of the three refused descriptions was stored.
    assertEquals(0, roots("Data") + roots("Project") + roots("Missing"));
  }

  @Test
  public void refusesAUserWhoIsNotAnAdministrator() throws Exception {
    File folder = new File("target/kms-data/other");
    folder.mkdirs();
    // No login precedes this call, and the servlet answers "owner".
    assertEquals("owner", error("Other", folder));
    assertEquals(0, roots("Other"));
  }
}
