/*
 * Runs the publisher's authoring flow against the web app as a logged-in author. Each scenario
 * asks the server for a transfer folder, writes a project's workspace and table there with
 * Project.files, then posts to UpdateResume and checks its answer, the workspace files and the ACL
 * tables. The first test chains a publication, another author's refused update, the owner's update
 * and a folder the server never handed out, all on the same stored project. The second publishes
 * only the table into a geobase folder. Both call Project.database first so the table and map
 * catalog exist.
 */
package com.obbelio.test.author;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/**
 * The publisher's authoring flow as a logged-in author: its page, then the project's files, once
 * in the folder the server gives, published or updated by the server.
 */
public class PublishFlowTest {

  /** Puts the project's files into a new transfer folder of the server, as the publisher's transfer leaves them. */
  private static String transfer(String name, String zoom) throws Exception {
    // The body is "remoteDir=" followed by a path; trim drops surrounding whitespace before the
    // prefix is cut off.
    WebApp.Answer params = WebApp.get("servlet/publisher.server./RetrieveFilesTransferParameters");
    assertTrue(params.body, params.body.startsWith("remoteDir="));
    String remoteDir = params.body.trim().substring("remoteDir=".length());
    Project.files(new File(remoteDir), name, zoom);
    return remoteDir;
  }

  /** Asks the server to publish, or update, what was sent, as the publisher does; gives its answer. */
  public static String resume(String body) throws Exception {
    // Reading the input stream sends the posted body and waits for the answer.
    HttpURLConnection resume = (HttpURLConnection) new URL(WebApp.url("servlet/publisher.server./UpdateResume")).openConnection();
    resume.setDoOutput(true);
    resume.setRequestProperty("Content-Type", "text/plain");
    resume.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
    // Trimmed so callers can compare exact answers such as "error.message=resume".
    return new String(resume.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
  }

  @Test
  public void anAuthorPublishesAProjectThenOnlyItsOwnerUpdatesIt() throws Exception {
    Project.database();
    WebApp.addUser("ann", "secret", "Author");
    WebApp.addUser("bob", "secret", "Author");
    WebApp.login("ann", "secret");
    WebApp.Answer page = WebApp.get("publish.simple.server.InitPublish.do");
    assertTrue(page.toString(), page.body.contains("data-profile=\"0.0/50.0\""));

    String remoteDir = transfer("annmap", "400");
    // CRLF-separated key=value lines; with no workspace.key this is a new publication, answered
    // with the StringUtil-encoded key.
    String answer = resume("remoteDir=" + remoteDir + "\r\nfileName=annmap.wor\r\n");
    assertTrue(answer, answer.contains("finalWorkspaceKey=" + StringUtil.encode("annmap")));
    File wor = new File("target/kms-data/workspaces/annmap/annmap.wor");
    assertTrue(wor.exists());
    String log = new String(Files.readAllBytes(new File(wor.getParentFile(), "workspace.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("Publication completed without errors."));
    // The publishing author must have become the project's owner.
    try (Connection db = WebApp.database();
        PreparedStatement st = db.prepareStatement("SELECT principal FROM pnsProjectsAcl WHERE workspaceKey = ? AND permission = ?")) {
      st.setString(1, "annmap");
      st.setString(2, "owner");
      ResultSet owner = st.executeQuery();
      assertTrue(owner.next());
      assertEquals("ann", owner.getString(1));
    }

    // another author's update of it is refused: the project stays as it was
    WebApp.login("bob", "secret");
    // Zoom 900 marks this transfer, so a refused update shows as the stored .wor still lacking
    // "Zoom 900".
    remoteDir = transfer("annmap", "900");
    // workspace.key names the existing project, making this an update; the leading CRLF ends the
    // remoteDir line it is appended to.
    String update = "\r\nfileName=annmap.wor\r\nworkspace.key=" + StringUtil.encode("annmap") + "\r\n";
    assertEquals("error.message=resume", resume("remoteDir=" + remoteDir + update));
    assertFalse(new String(Files.readAllBytes(wor.toPath()), StandardCharsets.ISO_8859_1).contains("Zoom 900"));

    // its owner's update replaces its workspace
    WebApp.login("ann", "secret");
    remoteDir = transfer("annmap", "900");
    answer = resume("remoteDir=" + remoteDir + update);
    assertTrue(answer, answer.contains("finalWorkspaceKey=" + StringUtil.encode("annmap")));
    assertTrue(new String(Files.readAllBytes(wor.toPath()), StandardCharsets.ISO_8859_1).contains("Zoom 900"));

    // a folder that the server didn't give for the transfer is not published
    File other = new File("target/other-annmap").getCanonicalFile();
    // Written directly, this folder was never returned by RetrieveFilesTransferParameters.
    Project.files(other, "othermap", "400");
    assertEquals("error.message=resume", resume("remoteDir=" + other + "\r\nfileName=othermap.wor\r\n"));
    // The refusal leaves the folder's files where they were.
    assertTrue(new File(other, "othermap.wor").exists());
  }

  @Test
  public void anAuthorPublishesATableIntoAFolderOfTheGeobase() throws Exception {
    Project.database();
    WebApp.addUser("cat", "secret", "Author");
    WebApp.login("cat", "secret");
    String remoteDir = transfer("catmap", "400");
    // With the .wor deleted only the table remains, and folder= in place of fileName= sends it to
    // a geobase folder; success answers an empty body.
    new File(remoteDir, "catmap.wor").delete();
    File folder = new File("target/kms-data/workspaces/tables").getCanonicalFile();
    folder.mkdirs();
    assertEquals("", resume("remoteDir=" + remoteDir + "\r\nfolder=" + folder + "\r\n"));
    File table = new File(folder, "cities.TAB");
    assertTrue(table.exists());
    // The table is moved, not copied, out of the transfer folder.
    assertFalse(new File(remoteDir, "cities.TAB").exists());
    try (Connection db = WebApp.database(); PreparedStatement st = db.prepareStatement(
        "SELECT principal, permission FROM pnsSharedTablesAcl WHERE pathName = ? ORDER BY permission")) {
      // Rows are keyed by the table's new path; joined as "principal permission;", so the check
      // finds cat's owner row among any others.
      st.setString(1, table.getPath());
      ResultSet acl = st.executeQuery();
      StringBuilder rows = new StringBuilder();
      while (acl.next()) {
        rows.append(acl.getString(1)).append(' ').append(acl.getString(2)).append(';');
      }
      assertTrue(rows.toString(), rows.toString().contains("cat owner;"));
    }
  }
}
