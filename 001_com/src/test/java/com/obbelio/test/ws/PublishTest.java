package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.net.OverHttpOutputStream;
import com.obbelio.test.WebApp;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** The publisher's file transfer: files sent over HTTP, in blocks, land in the folder the server gave. */
public class PublishTest {

  @Test
  public void sendsFilesOverHttp() throws Exception {
    WebApp.Answer params = WebApp.get("servlet/publisher.server./RetrieveFilesTransferParameters");
    assertTrue(params.body, params.body.startsWith("remoteDir="));
    String remoteDir = params.body.trim().substring("remoteDir=".length());

    // the publisher applet's stream: per file a header of CR LF lines, then its bytes; endTransfer
    byte[] content = new byte[30000];
    for (int i = 0; i < content.length; i++) {
      content[i] = (byte) (i * 7);
    }
    OverHttpOutputStream out = new OverHttpOutputStream(new URL(WebApp.url("servlet/com.obbelio.net.OverHttpInputStreamServlet")),
        "com.obbelio.map.publisher.server.UpdateFileReceiverHandler");
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    gzip.write(("beginHeader\r\n" + remoteDir + "\r\ncities.DAT\r\n" + content.length + "\r\n1356998400000\r\nendHeader\r\n")
        .getBytes(StandardCharsets.UTF_8));
    gzip.write(content);
    gzip.write("endTransfer\r\n".getBytes(StandardCharsets.UTF_8));
    gzip.finish();
    out.close();

    File received = new File(remoteDir, "cities.DAT");
    for (int i = 0; i < 50 && received.length() < content.length; i++) {
      Thread.sleep(100);
    }
    assertTrue(java.util.Arrays.equals(content, Files.readAllBytes(received.toPath())));
    assertEquals(1356998400000L, received.lastModified());

    // the applet then asks which of its files are already there
    HttpURLConnection exist = (HttpURLConnection) new URL(WebApp.url("servlet/publisher.server./FilesExist")).openConnection();
    exist.setDoOutput(true);
    exist.setRequestProperty("Content-Type", "text/plain");
    try (OutputStream body = exist.getOutputStream()) {
      body.write(("folder=" + remoteDir + "\r\nfilename0=other.TAB\r\nfilename1=cities.DAT\r\n").getBytes(StandardCharsets.UTF_8));
    }
    assertEquals("conflict0=cities.DAT", new String(exist.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
  }
}
