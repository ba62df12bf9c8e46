/*
 * Exercises the geobase folder commands through redirects whose Location carries an error code,
 * read by Data.error. The code is "ok" on success or a named reason. Folders are made under the
 * demo project. The tests check the file system as well as the pnsSharedTables and
 * pnsSharedTablesAcl rows keyed by the folder's canonical path. logout runs after each test, so
 * the next one starts in an anonymous session.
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
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  /**
   * Fixes root and folder to the demo project and appends the command's own query.
   */
  private static String error(String command, String query) throws Exception {
    return Data.error("servlet/geobase./" + command + "?root=Projects+Files&folder=" + Data.PROJECT + "&" + query);
  }

  private static String add(String dir) throws Exception {
    // URL-encodes the name, so names such as "a:b" or "a/b" reach the server intact.
    return error("AddDirectory", "dir=" + URLEncoder.encode(dir, "UTF-8"));
  }

  private static String delete(String dir) throws Exception {
    // Delete names the folder relative to the root, e.g. "geobasedemo/sub".
    return error("Delete", "params=" + URLEncoder.encode(Data.PROJECT + "/" + dir, "UTF-8"));
  }

  /**
   * Binds the single ? to path and reads the first column of the first row; COUNT(*) returns
   * exactly one row.
   */
  private static int count(String sql, String path) throws Exception {
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement(sql)) {
      st.setString(1, path);
      try (ResultSet rs = st.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  @Test
  public void addsAFolderAsASharedTableOfItsMakerThenDeletesIt() throws Exception {
    // The rows are compared with the canonical path, so the test computes that same form.
    File folder = new File(Data.project(), "sub").getCanonicalFile();
    Data.loginAdministrator();
    assertEquals("ok", add("sub"));
    assertTrue(folder.isDirectory());
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTables WHERE pathName = ?", folder.getPath()));
    // The maker gets owner permission in the ACL table.
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTablesAcl WHERE pathName = ? AND principal = 'gbadmin' AND permission = 'owner'",
        folder.getPath()));
    assertEquals("ok", delete("sub"));
    assertFalse(folder.exists());
    assertEquals(0, count("SELECT COUNT(*) FROM pnsSharedTables WHERE pathName = ?", folder.getPath()));
  }

  @Test
  public void refusesAnInvalidMissingOrTakenName() throws Exception {
    Data.project();
    Data.loginAdministrator();
    // Names with a colon or a slash are refused; an empty name has its own code; adding a name a
    // second time gives folderExists.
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
    // Setting refCount to 1 makes the folder count as used by a project.
    try (Connection db = Data.db(); PreparedStatement st = db.prepareStatement("UPDATE pnsSharedTables SET refCount = 1 WHERE pathName = ?")) {
      st.setString(1, folder.getPath());
      st.executeUpdate();
    }
    // An owner is refused while the folder is used, and the folder stays.
    assertEquals("used", delete("used"));
    Data.login("gbuser", "KnownUser");
    // A caller without owner permission gets "owner", and the folder still exists.
    assertEquals("owner", delete("used"));
    assertTrue(folder.isDirectory());
  }

  @Test
  public void theOwnerSharesAFolderWithAnotherUserWhoMayThenDeleteIt() throws Exception {
    File folder = new File(Data.project(), "shared").getCanonicalFile();
    Data.loginAdministrator();
    assertEquals("ok", add("shared"));
    // Share grants gbuser permissions on the folder, owner among them, which the ACL count below
    // confirms.
    assertEquals("ok", error("Share", "path=" + URLEncoder.encode(Data.PROJECT + "/shared", "UTF-8")
        + "&principals=gbuser&permissions=owner&permissions=use"));
    assertEquals(1, count("SELECT COUNT(*) FROM pnsSharedTablesAcl WHERE pathName = ? AND principal = 'gbuser' AND permission = 'owner'",
        folder.getPath()));
    Data.login("gbuser", "KnownUser");
    // Once shared as owner, gbuser may delete it.
    assertEquals("ok", delete("shared"));
    assertFalse(folder.exists());
  }
}
