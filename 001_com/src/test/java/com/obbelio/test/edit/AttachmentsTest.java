package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class AttachmentsTest {
  /** The author's form: a name and a file, sent as multipart/form-data; gives the page it leads to. */
  private static String upload(String name, String fileName, String type, byte[] content) throws Exception {
    String boundary = "----b" + System.nanoTime();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    String[][] fields = {{"workspaceKey", StringUtil.encode(Project.KEY)}, {"actionToPerform", "new"}, {"documentType", "doc"},
        {"name", name}};
    for (String[] field : fields) {
      body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field[0] + "\"\r\n\r\n" + field[1] + "\r\n")
          .getBytes(StandardCharsets.UTF_8));
    }
    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"choosedFile\"; filename=\"" + fileName
        + "\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
    body.write(content);
    body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    HttpURLConnection connection = (HttpURLConnection) new URL(WebApp.url("map.edit.attachments.AddAttachments.do")).openConnection();
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(body.toByteArray());
    }
    assertEquals(200, connection.getResponseCode());
    try (InputStream in = connection.getInputStream()) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  @Test
  public void attachesDocumentsToTheProjectListsShowsRenamesAndDeletesThem() throws Exception {
    Project.map();
    String page = upload("Census notes", "notes.txt", "text/plain", "three cities\n".getBytes(StandardCharsets.UTF_8));
    assertTrue(page, page.contains(">Census notes</a> (notes.txt, 13 bytes, text/plain)"));
    String id = page.replaceAll("(?s).*documentID=([0-9]+)\">Census notes.*", "$1");
    WebApp.Answer shown = WebApp.get("map.edit.attachments.DisplayAttachments.do?documentID=" + id);
    assertEquals("three cities\n", shown.body);
    assertTrue(shown.contentType, shown.contentType.startsWith("text/plain"));

    // renamed from the project's attachments page; an empty name is refused
    page = WebApp.get("ui/base/pub/edit/attachments/Attachments.jsp?workspaceKey=" + StringUtil.encode(Project.KEY)).body;
    assertTrue(page, page.contains("action=\"/kms/map.edit.attachments.Attachments.do\"") && page.contains("<select name=\"document_ID\"><option value=\"" + id + "\">Census notes</option>"));
    WebApp.Answer renamed = WebApp.post("map.edit.attachments.Attachments.do", "workspaceKey", StringUtil.encode(Project.KEY),
        "document_ID", id, "newDocumentName", "");
    assertTrue(renamed.body, renamed.body.contains("<p id=\"status\">fail</p>") && renamed.body.contains(">Census notes</a>"));
    renamed = WebApp.post("map.edit.attachments.Attachments.do", "workspaceKey", StringUtil.encode(Project.KEY),
        "document_ID", id, "newDocumentName", "Census 2026");
    assertTrue(renamed.body, renamed.body.contains(">Census 2026</a> (notes.txt, 13 bytes, text/plain)"));

    WebApp.Answer deleted = WebApp.post("map.edit.attachments.DeleteAttachments.do", "workspaceKey", StringUtil.encode(Project.KEY),
        "actionToPerform", "delete", "attachedDoc", id);
    assertFalse(deleted.body, deleted.body.contains("Census"));

    // a link instead of a file: showing it leads to the linked page
    String link = WebApp.url("services");
    page = WebApp.post("map.edit.attachments.AddAttachments.do", "workspaceKey", StringUtil.encode(Project.KEY), "actionToPerform",
        "new", "documentType", "url", "name", "Services", "urlLink", link).body;
    assertTrue(page, page.contains(">Services</a>"));
    id = page.replaceAll("(?s).*documentID=([0-9]+)\">Services.*", "$1");
    assertEquals(link, Project.location("map.edit.attachments.DisplayAttachments.do?documentID=" + id));
  }
}
