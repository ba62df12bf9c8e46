/*
 * Drives the web application over HTTP as a system administrator and checks the database
 * afterwards. The first test shows that group creation is refused before login. It then creates a
 * group and grants it roles, reading pnsGroups and pnsGroupsRoles through AdminJobsTest.db(). The
 * second test builds an update archive in memory and uploads it for verification, then installs it
 * using the file name that the verification page hands back, and finally checks the history, the
 * readme and the rollback. WebApp keeps the login between requests, so each test logs out in a
 * finally block, and the second also deletes the folders the install writes.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The administration commands and the maintenance of the console, by a logged-in administrator. */
public class AdminConsoleTest {

  /**
   * True when pnsGroups has at least one row with this name; the query only looks for a first row,
   * so duplicates count the same as one.
   */
  private static boolean groupExists(String name) throws Exception {
    try (Connection db = AdminJobsTest.db(); PreparedStatement st = db.prepareStatement("SELECT * FROM pnsGroups WHERE groupName = ?")) {
      st.setString(1, name);
      return st.executeQuery().next();
    }
  }

  /**
   * Collects the distinct role names of the group, sorted, and returns them in List.toString form,
   * so one role gives "[Author]" and none gives "[]". The sort is what makes the string comparable
   * with a literal.
   */
  private static String groupRoles(String name) throws Exception {
    java.util.List<String> roles = new java.util.ArrayList<String>();
    try (Connection db = AdminJobsTest.db();
        PreparedStatement st = db.prepareStatement("SELECT DISTINCT roleName FROM pnsGroupsRoles WHERE groupName = ? ORDER BY roleName")) {
      st.setString(1, name);
      java.sql.ResultSet rs = st.executeQuery();
      while (rs.next()) {
        roles.add(rs.getString(1));
      }
    }
    return roles.toString();
  }

  @Test
  public void onlyAnAdministratorCreatesAGroupAndGrantsItRoles() throws Exception {
    // The user exists but nobody is logged in yet, so the server answers the CreateGroup request
    // with a 302 redirect and makes no group.
    WebApp.addUser("root", "secret", "SystemAdministrator");
    WebApp.Answer refused = WebApp.get("servlet/Admin/CreateGroup?gpName=visitors");
    assertEquals(refused.toString(), 302, refused.status);
    assertFalse(groupExists("visitors"));

    // The login action answers the text "false" for a wrong password and "true" for the right one;
    // trim drops the whitespace around the body.
    assertEquals("false", WebApp.post("mobile.Login.do", "login", "root", "password", "wrong").body.trim());
    assertEquals("true", WebApp.post("mobile.Login.do", "login", "root", "password", "secret").body.trim());
    try {
      WebApp.Answer created = WebApp.get("servlet/Admin/CreateGroup?gpName=surveyors");
      assertEquals(created.toString(), 302, created.status);
      assertTrue(groupExists("surveyors"));

      // A checkbox parameter role.<name>=on grants that role, so after this request the group
      // holds Author alone.
      WebApp.Answer granted = WebApp.get("servlet/Admin/UpdateGroupRoles?groupName=surveyors&role.Author=on");
      assertEquals(granted.toString(), 302, granted.status);
      assertEquals("[Author]", groupRoles("surveyors"));
      // Only SystemAdministrator is sent here, yet the expected list also holds Author,
      // CanEmbedCode, DataPublisher and KnownUser.
      WebApp.get("servlet/Admin/UpdateGroupRoles?groupName=surveyors&role.SystemAdministrator=on");
      assertEquals("[Author, CanEmbedCode, DataPublisher, KnownUser, SystemAdministrator]", groupRoles("surveyors"));
    } finally {
      // Logging out in finally keeps a failed assertion from leaving the shared session logged in
      // as root for the next test.
      WebApp.get("mobile.Logout.do");
    }
  }

  /**
   * Builds a zip archive in memory: a manifest naming version 2 on base version 1, a readme, one
   * file under files/zipTest/, and an update and a rollback SQL script. Folder entries carry null
   * content and are written as empty entries.
   */
  private static byte[] updateFile() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // update.sql holds a comment line and two statements, one spread over two lines, which is
      // why the install later reports "Queries executed: 2".
      String[][] entries = {{"MANIFEST.MF", "version:2\nname:Patch notes table\nbaseVersion:1\n"},
          {"Readme.txt", "Adds the table of patch notes."}, {"files/", null}, {"files/zipTest/", null},
          {"files/zipTest/notes.txt", "patched"}, {"sql/", null},
          {"sql/update.sql", "-- the notes\nCREATE TABLE patchNotes (note VARCHAR(20));\nINSERT INTO patchNotes\nVALUES ('applied');\n"},
          {"sql/rollback.sql", "DROP TABLE patchNotes;\n"}};
      for (String[] entry : entries) {
        zip.putNextEntry(new ZipEntry(entry[0]));
        if (entry[1] != null) {
          zip.write(entry[1].getBytes(StandardCharsets.ISO_8859_1));
        }
        zip.closeEntry();
      }
    }
    return bytes.toByteArray();
  }

  /** The status, a line feed, then the Location or body of a multipart POST of one file. */
  static String upload(String path, String name, String fileName, byte[] data) throws Exception {
    // The null argument is passed through to WebApp.upload as it stands. A redirect gives, for
    // example, "302\n" followed by its Location, and a page gives "200\n" followed by its body.
    // Callers test the prefix for the status, or take the text after the first line feed.
    WebApp.Answer answer = WebApp.upload(path, null, name, fileName, "application/octet-stream", data);
    return answer.status + "\n" + (answer.location != null ? answer.location : answer.body);
  }

  /**
   * HSQLDB stores unquoted identifiers in upper case, so the table that update.sql creates as
   * patchNotes is listed under the name PATCHNOTES.
   */
  private static boolean notesTableExists() throws Exception {
    try (Connection db = AdminJobsTest.db(); PreparedStatement st = db.prepareStatement("SELECT * FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ?")) {
      st.setString(1, "PATCHNOTES");
      return st.executeQuery().next();
    }
  }

  @Test
  public void anUpdateFileIsVerifiedInstalledWithItsScriptListedAndRolledBack() throws Exception {
    WebApp.addUser("keeper", "secret", "SystemAdministrator");
    // Without a login the verification upload is answered with 403.
    assertTrue(upload("map.system.maintenance.struts.UpdateKMS.do?operation=verifyUpdateFile", "updateFile",
        "patch2.kms", updateFile()).startsWith("403\n"));
    WebApp.login("keeper", "secret");
    try {
      WebApp.Answer menu = WebApp.get("menu.struts.Menu.do");
      assertTrue(menu.body, menu.body.contains("maintenance/HistoryAction.do?operation=readHistory\">History</a>"));

      // The same bytes under a .zip name are refused, so only the file name differs between this
      // upload and the accepted .kms one below.
      assertTrue(upload("map.system.maintenance.struts.UpdateKMS.do?operation=verifyUpdateFile", "updateFile",
          "patch2.zip", updateFile()).contains("The update file is not valid."));
      String verified = upload("map.system.maintenance.struts.UpdateKMS.do?operation=verifyUpdateFile",
          "updateFile", "patch2.kms", updateFile());
      assertTrue(verified, verified.contains("Patch notes table") && verified.contains("sql/update.sql"));
      // The verification page carries the stored file name in a field named fileName; the regex
      // captures its value for the install request.
      Matcher fileName = Pattern.compile("name=\"fileName\" value=\"([^\"]*)\"").matcher(verified);
      assertTrue(verified, fileName.find());

      // The captured value has its slashes encoded as &#047;, which are decoded before it is
      // posted back. patchVersion 2 matches the version in the manifest.
      WebApp.Answer installed = WebApp.post("map.system.maintenance.struts.UpdateKMS.do", "operation", "installUpdate",
          "fileName", fileName.group(1).replace("&#047;", "/"), "patchVersion", "2");
      // Two queries are the CREATE and the INSERT of update.sql, and the one new file is
      // files/zipTest/notes.txt.
      assertTrue(installed.body, installed.body.contains("Queries executed: 2") && installed.body.contains("New files: 1"));
      assertTrue("the folders of a zip -r file are joined to their entries", new File("src/main/webapp/zipTest/notes.txt").exists());
      assertTrue(notesTableExists());

      WebApp.Answer history = WebApp.get("ui/base/admin/maintenance/HistoryAction.do?operation=readHistory");
      // Stripping whitespace joins the cells, and turns the manifest name "Patch notes table" into
      // "Patchnotestable".
      assertTrue(history.body, history.body.replaceAll("\\s", "").contains("<td>2</td><td>Patchnotestable</td><td>update</td><td>keeper</td>"));
      assertTrue(WebApp.get("map.system.maintenance.struts.History.do?operation=readReadmeFile&version=2").body
          .contains("Adds the table of patch notes."));

      // The rollback runs rollback.sql, so the PATCHNOTES table must be gone afterwards.
      WebApp.Answer rolledBack = WebApp.get("map.system.maintenance.struts.History.do?operation=rollback&version=2");
      assertTrue(rolledBack.body, rolledBack.body.contains("The update is rolled back."));
      assertFalse(notesTableExists());
      WebApp.Answer page = WebApp.get("ui/base/pub/mobile/home.do");
      assertEquals("the server's other pages still work", 200, page.status);
    } finally {
      WebApp.logout();
      // The install writes these folders under src/main/webapp, relative to the working directory.
      // deleteQuietly ignores folders that are not there.
      FileUtils.deleteQuietly(new File("src/main/webapp/update"));
      FileUtils.deleteQuietly(new File("src/main/webapp/zipTest"));
      FileUtils.deleteQuietly(new File("src/main/webapp/sql"));
    }
  }
}
