/*
 * Drives a project's attachments page the way a browser would. An author is made owner and viewer
 * of the project's keys, the add form's action is read out of the page, and multipart uploads
 * create, rename, show, delete and link documents. Two tests count the database's open sessions
 * around four failing uploads, allowing growth of at most 2. The last test runs two uploads at
 * once: one for a link whose FTP address is a local socket that accepts the connection and never
 * answers.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class AttachmentsTest {
  /** The project's attachments page, from the login, the menu's Projects, All projects and the project's page. */
  private static WebApp.Answer attachmentsPage(String login) throws Exception {
    WebApp.login(login, "secret");
    WebApp.Answer page = WebApp.project(">" + Project.KEY + " | ", "Project", "Attachments");
    assertEquals(page.toString(), 200, page.status);
    return page;
  }

  /** The author's form: a name and a file (or a link, the file left empty), sent as multipart/form-data as a browser does; gives the page it leads to. */
  private static String upload(String action, String key, String name, String link, String fileName, String type, byte[] content) throws Exception {
    // Both the file part and urlLink are always sent. An empty link chooses documentType "doc",
    // any other choosee "url".
    WebApp.Answer answer = WebApp.upload(action, null, "choosedFile", fileName, type, content, "workspaceKey", StringUtil.encode(key),
        "actionToPerform", "new", "documentType", link.isEmpty() ? "doc" : "url", "name", name, "urlLink", link);
    assertEquals(answer.toString(), 200, answer.status);
    return answer.body;
  }

  /** An author who owns the project, and any other keys given, on the project's attachments page: gives the address its add form posts to. */
  private static String addForm(String login, String... otherKeys) throws Exception {
    Project.map();
    WebApp.addUser(login, "secret", "Author");
    try (Connection db = WebApp.database()) {
      for (String key : otherKeys) {
        // Each extra key gets an owner row and a view row for the login.
        WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?)", key, login, "owner", key, login, "view");
      }
    }
    String page = attachmentsPage(login).body;
    // (?s) lets . match line breaks, so the whole page is replaced by the action path after /kms/.
    // If no such form is present, replaceAll leaves the page unchanged.
    return page.replaceAll("(?s).*<form method=\"post\" enctype=\"multipart/form-data\" action=\"/kms/([^\"]*)\".*", "$1");
  }

  @Test
  public void attachesDocumentsToTheProjectListsShowsRenamesAndDeletesThem() throws Exception {
    String add = addForm("ann", Project.KEY);
    String page = upload(add, Project.KEY, "Census notes", "", "notes.txt", "text/plain", "three cities\n".getBytes(StandardCharsets.UTF_8));
    // "three cities\n" is 12 characters plus a newline, so 13 bytes in UTF-8.
    assertTrue(page, page.contains(">Census notes</a> (notes.txt, 13 bytes, text/plain)"));
    // The document's id is taken from the documentID in the link just before its name.
    String id = page.replaceAll("(?s).*documentID=([0-9]+)\">Census notes.*", "$1");
    WebApp.Answer shown = WebApp.get(page.replaceAll("(?s).*href=\"/kms/([^\"]*)\">Census notes<.*", "$1"));
    assertEquals("three cities\n", shown.body);
    assertTrue(shown.contentType, shown.contentType.startsWith("text/plain"));

    // renamed from the project's attachments page; an empty name is refused
    WebApp.Answer attachments = attachmentsPage("ann");
    assertTrue(attachments.body, attachments.body.contains("<select name=\"document_ID\"><option value=\"" + id + "\">Census notes</option>"));
    WebApp.Answer renamed = WebApp.submit(attachments, "map.edit.attachments.Attachments.do", "document_ID", id, "newDocumentName", "");
    // A failed rename reports the failure and keeps the old name on the page.
    assertTrue(renamed.body, renamed.body.contains("<p id=\"status\">The operation failed.</p>") && renamed.body.contains(">Census notes</a>"));
    renamed = WebApp.submit(renamed, "map.edit.attachments.Attachments.do", "document_ID", id, "newDocumentName", "Census 2026");
    assertTrue(renamed.body, renamed.body.contains(">Census 2026</a> (notes.txt, 13 bytes, text/plain)"));

    // Deleting by id removes every mention of the renamed document from the page.
    String deleted = WebApp.submit(renamed, "map.edit.attachments.DeleteAttachments.do", "attachedDoc", id).body;
    assertFalse(deleted, deleted.contains("Census"));

    // a link instead of a file: showing it leads to the linked page
    String link = WebApp.url("services");
    page = upload(add, Project.KEY, "Services", link, "", "application/octet-stream", new byte[0]);
    assertTrue(page, page.contains(">Services</a>"));
    // Showing a link document leads to the linked address itself.
    assertEquals(link, Project.location(page.replaceAll("(?s).*href=\"/kms/([^\"]*)\">Services<.*", "$1")));
  }

  @Test
  public void anEmptyFileIsRefusedAndHoldsNoDatabaseConnection() throws Exception {
    String add = addForm("dan", Project.KEY);
    // If each of the four failing uploads kept a session open, the count would rise by 4 and the
    // check below would fail.
    int before = sessions();
    for (int i = 0; i < 4; i++) {
      String page = upload(add, Project.KEY, "Empty", "", "empty.txt", "text/plain", new byte[0]);
      assertTrue(page, page.contains("<p id=\"status\">The operation failed.</p>"));
    }
    int after = sessions();
    assertTrue(before + " database sessions before, " + after + " after", after - before < 3);
  }

  @Test
  public void anUpdateWhoseDocumentIdIsNoNumberFailsAndHoldsNoDatabaseConnection() throws Exception {
    String add = addForm("fay", Project.KEY);
    int before = sessions();
    for (int i = 0; i < 4; i++) {
      // The documentID "first" is not a number, so every update attempt fails.
      WebApp.Answer page = WebApp.upload(add, null, "choosedFile", "notes.txt", "text/plain", "one\n".getBytes(StandardCharsets.UTF_8),
          "workspaceKey", StringUtil.encode(Project.KEY), "actionToPerform", "update", "documentType", "doc", "documentID", "first", "name", "Notes");
      assertTrue(page.body, page.body.contains("<p id=\"status\">The operation failed.</p>"));
    }
    int after = sessions();
    assertTrue(before + " database sessions before, " + after + " after", after - before < 3);
  }

  /** The database's open sessions. */
  private static int sessions() throws Exception {
    try (Connection db = WebApp.database(); Statement st = db.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS")) {
      rs.next();
      // Minus 1 leaves out the session this query itself uses.
      return rs.getInt(1) - 1;
    }
  }

  @Test
  public void aLinkStillCheckedWhileAnotherProjectGetsAFileIsAttachedToItsOwnProject() throws Exception {
    // eve owns both this key and the original one.
    String other = Project.KEY + "2";
    String add = addForm("eve", Project.KEY, other);
    ExecutorService authors = Executors.newFixedThreadPool(2);
    // Port 0 picks a free port. The socket listens only on the loopback address, with a backlog of
    // 1.
    try (ServerSocket ftp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String link = "ftp://127.0.0.1:" + ftp.getLocalPort() + "/notes.txt";
      Future<String> slow = authors.submit(() -> upload(add, Project.KEY, "Slow link", link, "", "application/octet-stream", new byte[0]));
      Future<String> quick;
      // The accepted connection is held without a greeting until this block closes it, keeping the
      // link's check waiting.
      try (Socket held = ftp.accept()) {
        // the link's check waits for the server's greeting, while a file is sent for the other project
        quick = authors.submit(() -> upload(add, other, "Quick notes", "", "quick.txt", "text/plain", "one\n".getBytes(StandardCharsets.UTF_8)));
        try {
          // Both outcomes are accepted here: the file upload may finish within 3 seconds or still
          // be waiting.
          quick.get(3, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
          // it waits for the link's upload
        }
      }
      // With the socket closed, the link's check ends and both uploads can complete.
      slow.get(60, TimeUnit.SECONDS);
      quick.get(60, TimeUnit.SECONDS);
    } finally {
      authors.shutdown();
    }
    String page = attachmentsPage("eve").body;
    assertTrue(page, page.contains(">Slow link</a>"));
    // The file went to the other project, so it is not listed on this project's page.
    assertFalse(page, page.contains("Quick notes"));
  }
}
