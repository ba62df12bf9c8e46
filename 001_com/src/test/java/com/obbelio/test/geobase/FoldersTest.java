/*
 * Tests folder creation, sharing and deletion in the geobase through the servlet's redirects. Each
 * command is a GET whose Location carries an error code, which Data.error reads without following
 * the redirect. The stored state is then checked by querying pnsSharedTables and
 * pnsSharedTablesAcl directly. All tests work in the one project folder that Data.project builds,
 * and log in through Data's cookie session.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * Folders of the geobase (servlet/geobase./AddDirectory and ./Delete): a new folder becomes a shared
 * table owned by its maker; it is deleted only by an owner and while no project uses it.
 */
public class FoldersTest {
  /**
   * Clearing the cookies here keeps one test's login from carrying into the next, which then
   * starts anonymous.
   */
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  /**
   * Targets the command at the project folder under the Projects Files root and returns the code
   * after "error=" in the redirect, e.g. "ok".
   */
  private static String error(String command, String query) throws Exception {
    return Data.error("servlet/geobase./" + command + "?root=Projects+Files&folder=" + Data.PROJECT + "&" + query);
  }

  private static String add(String dir) throws Exception {
    // Encoding the name lets characters such as ':' or '/' reach the servlet inside the name,
    // where they must be refused rather than read as separators.
    return error("AddDirectory", "dir=" + URLEncoder.encode(dir, "UTF-8"));
  }

  private static String delete(String dir) throws Exception {
    // Delete names the folder by its path from the root, so "sub" is sent as "geobasedemo%2Fsub".
    return error("Delete", "params=" + URLEncoder.encode(Data.PROJECT + "/" + dir, "UTF-8"));
  }

  /**
   * Binds each value as a string to placeholders 1 to n in order and reads the first column of the
   * first row; a COUNT query always yields exactly one row.
   */
  private static int count(String sql, String... values) throws Exception {
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) {
        st.setString(i + 1, values[i]);
      }
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  @Test
  public void addsAFolderAsASharedTableOfItsMakerThenDeletesIt() throws Exception {
    // The canonical path is used because the test expects pathName to hold exactly
    // folder.getPath() of the canonical file.
    File folder = new File(Data.project(), "sub").getCanonicalFile();
    Data.loginAdministrator();
    assertEquals("ok", add("sub"));
    assertTrue(folder.isDirectory());
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTables WHERE pathName = ?", folder.getPath()));
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTablesAcl WHERE pathName = ? AND principal = ? AND permission = ?",
        folder.getPath(), "gbadmin", "owner"));
    assertEquals("ok", delete("sub"));
    assertFalse(folder.exists());
    assertEquals(0, count("SELECT COUNT(*) FROM pnsSharedTables WHERE pathName = ?", folder.getPath()));
  }

  @Test
  public void theFolderPageListsItsTablesAndTheFolderAddedFromItsForm() throws Exception {
    Data.project();
    Data.loginAdministrator();
    String folder = "ui/base/geobase/ShowFolderService.jsp?root=Projects+Files&folder=" + Data.PROJECT;
    String page = WebApp.get(folder).body;
    assertTrue(page, page.contains("TableMetadata.do?root=Projects+Files&folder=" + Data.PROJECT + "&params=" + Data.PROJECT + "%2f" + Data.TABLE + ".TAB"));
    page = WebApp.get("servlet/geobase./Add?root=Projects+Files&folder=" + Data.PROJECT).body;
    assertTrue(page, page.contains("AddDirectoryService.jsp?root=Projects+Files&folder=" + Data.PROJECT));
    assertTrue(page, WebApp.get("ui/base/geobase/AddDirectoryService.jsp?root=Projects+Files&folder=" + Data.PROJECT).body.contains("name=\"dir\""));
    // Reading the Location without following it lets the page it names be fetched with the same
    // cookie session.
    String location = Data.location("servlet/geobase./AddDirectory?root=Projects+Files&folder=" + Data.PROJECT + "&dir=listed");
    page = WebApp.get(WebApp.path(location)).body;
    assertTrue(page, page.contains("<p>Done.</p>"));
    assertTrue(page, page.contains("folder=" + Data.PROJECT + "%2flisted\">listed/</a>"));
  }

  @Test
  public void refusesAnInvalidMissingOrTakenName() throws Exception {
    Data.project();
    Data.loginAdministrator();
    // Names with ':' or '/' answer invalidSubdirectory, an empty name answers noFolderName, and a
    // second add of the same name answers folderExists.
    assertEquals("invalidSubdirectory", add("a:b"));
    assertEquals("invalidSubdirectory", add("a/b"));
    assertEquals("noFolderName", add(""));
    assertEquals("ok", add("taken"));
    assertEquals("folderExists", add("taken"));
  }

  @Test
  public void keepsAFolderThatAProjectUsesOrThatTheCallerDoesNotOwn() throws Exception {
    File folder = new File(Data.project(), "used").getCanonicalFile();
    Data.loginAdministrator();
    assertEquals("ok", add("used"));
    try (Connection db = Data.db()) {
      // A refCount above zero makes Delete answer "used" and keep the folder.
      WebApp.update(db, "UPDATE pnsSharedTables SET refCount = ? WHERE pathName = ?", 1, folder.getPath());
    }
    assertEquals("used", delete("used"));
    // Data.login logs out first, so the following calls run as gbuser, who owns neither "used" nor
    // the project folder; both are refused and nothing is created.
    Data.login("gbuser", "KnownUser");
    assertEquals("owner", delete("used"));
    assertTrue(folder.isDirectory());
    assertEquals("ownerFolder", add("notmine"));
    assertFalse(new File(folder.getParentFile(), "notmine").exists());
  }

  @Test
  public void theOwnerSharesAFolderWithAnotherUserWhoMayThenDeleteIt() throws Exception {
    File folder = new File(Data.project(), "shared").getCanonicalFile();
    // Logging gbuser in once creates its profile and user rows, so it exists as a principal before
    // the administrator shares with it.
    Data.login("gbuser", "KnownUser");
    Data.loginAdministrator();
    assertEquals("ok", add("shared"));
    // Principals and permissions travel as repeated parameters; here gbuser gets both owner and
    // use.
    assertEquals("ok", error("Share", "path=" + URLEncoder.encode(Data.PROJECT + "/shared", "UTF-8")
        + "&principals=gbuser&permissions=owner&permissions=use"));
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTablesAcl WHERE pathName = ? AND principal = ? AND permission = ?",
        folder.getPath(), "gbuser", "owner"));
    // the share page, where the owner lands, lists who may do what
    String page = WebApp.get("ui/base/geobase/ShareService.jsp?root=Projects+Files&folder=" + Data.PROJECT + "&path=" + Data.PROJECT + "%2Fshared&error=ok").body;
    // The page may list the two permissions in either order, so both are accepted.
    assertTrue(page, page.contains(">gbuser</a>: use owner</li>") || page.contains(">gbuser</a>: owner use</li>"));
    Data.login("gbuser", "KnownUser");
    assertEquals("ok", delete("shared"));
    assertFalse(folder.exists());
  }
}
