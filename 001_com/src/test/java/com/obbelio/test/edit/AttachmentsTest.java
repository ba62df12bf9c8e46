package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class AttachmentsTest {
  /** The project's attachments page, from the login, the menu's Projects, All projects and the project's page. */
  private static WebApp.Answer attachmentsPage() throws Exception {
    WebApp.login("ann", "secret");
    WebApp.Answer page = WebApp.project(">" + Project.KEY + " | ", "Project", "Attachments");
    assertEquals(page.toString(), 200, page.status);
    return page;
  }

  /** The author's form: a name and a file (or a link, the file left empty), sent as multipart/form-data as a browser does; gives the page it leads to. */
  private static String upload(String action, String name, String link, String fileName, String type, byte[] content) throws Exception {
    WebApp.Answer answer = WebApp.upload(action, null, "choosedFile", fileName, type, content, "workspaceKey", StringUtil.encode(Project.KEY),
        "actionToPerform", "new", "documentType", link.isEmpty() ? "doc" : "url", "name", name, "urlLink", link);
    assertEquals(answer.toString(), 200, answer.status);
    return answer.body;
  }

  @Test
  public void attachesDocumentsToTheProjectListsShowsRenamesAndDeletesThem() throws Exception {
    Project.map();
    WebApp.addUser("ann", "secret", "Author");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?), (?, ?, ?)", Project.KEY, "ann", "owner", Project.KEY, "ann", "view");
    }
    String page = attachmentsPage().body;
    String add = page.replaceAll("(?s).*<form method=\"post\" enctype=\"multipart/form-data\" action=\"/kms/([^\"]*)\".*", "$1");
    page = upload(add, "Census notes", "", "notes.txt", "text/plain", "three cities\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(page, page.contains(">Census notes</a> (notes.txt, 13 bytes, text/plain)"));
    String id = page.replaceAll("(?s).*documentID=([0-9]+)\">Census notes.*", "$1");
    WebApp.Answer shown = WebApp.get(page.replaceAll("(?s).*href=\"/kms/([^\"]*)\">Census notes<.*", "$1"));
    assertEquals("three cities\n", shown.body);
    assertTrue(shown.contentType, shown.contentType.startsWith("text/plain"));

    // renamed from the project's attachments page; an empty name is refused
    WebApp.Answer attachments = attachmentsPage();
    assertTrue(attachments.body, attachments.body.contains("<select name=\"document_ID\"><option value=\"" + id + "\">Census notes</option>"));
    WebApp.Answer renamed = WebApp.submit(attachments, "map.edit.attachments.Attachments.do", "document_ID", id, "newDocumentName", "");
    assertTrue(renamed.body, renamed.body.contains("<p id=\"status\">The operation failed.</p>") && renamed.body.contains(">Census notes</a>"));
    renamed = WebApp.submit(renamed, "map.edit.attachments.Attachments.do", "document_ID", id, "newDocumentName", "Census 2026");
    assertTrue(renamed.body, renamed.body.contains(">Census 2026</a> (notes.txt, 13 bytes, text/plain)"));

    String deleted = WebApp.submit(renamed, "map.edit.attachments.DeleteAttachments.do", "attachedDoc", id).body;
    assertFalse(deleted, deleted.contains("Census"));

    // a link instead of a file: showing it leads to the linked page
    String link = WebApp.url("services");
    page = upload(add, "Services", link, "", "application/octet-stream", new byte[0]);
    assertTrue(page, page.contains(">Services</a>"));
    assertEquals(link, Project.location(page.replaceAll("(?s).*href=\"/kms/([^\"]*)\">Services<.*", "$1")));
  }
}
