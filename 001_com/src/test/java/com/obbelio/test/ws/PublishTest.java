/*
 * Drives publishing end to end against the running web application. A folder is asked for, files
 * are streamed into it as one gzip-compressed transfer, the server is asked which names already
 * exist there, and it is then told to verify the folder and publish it as a workspace. send is the
 * step both tests share: it writes a header per file, then the file's bytes, then a closing
 * marker, and waits until the last file has fully landed. The second test checks that a path the
 * server did not hand out is never filled, published or removed, and that an abort clears only a
 * handed-out folder. Folder paths are read back straight from disk, so the server shares this
 * machine's file system.
 */
package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.net.OverHttpOutputStream;
import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The publisher: a project's files sent over HTTP, in blocks, to the folder the server gives, then
 * checked and published by the server.
 */
public class PublishTest {

  /** Sends the files as the publisher applet does: per file a header of CR LF lines, then its bytes. */
  static void send(String remoteDir, File... files) throws Exception {
    // Bytes written here reach the servlet, addressed to the handler class named by the second
    // argument.
    OverHttpOutputStream out = new OverHttpOutputStream(new URL(WebApp.url("servlet/com.obbelio.net.OverHttpInputStreamServlet")),
        "com.obbelio.map.publisher.server.UpdateFileReceiverHandler");
    // All files share one gzip stream, so the receiver must decompress before it can find any
    // header line.
    GZIPOutputStream gzip = new GZIPOutputStream(out);
    for (File file : files) {
      // Header fields in order: target folder, bare file name, byte count, modification time in
      // milliseconds. The files must stay unchanged until sent, since the count comes from
      // File.length and the bytes are read separately below.
      gzip.write(("beginHeader\r\n" + remoteDir + "\r\n" + file.getName() + "\r\n" + file.length() + "\r\n" + file.lastModified()
          + "\r\nendHeader\r\n").getBytes(StandardCharsets.UTF_8));
      gzip.write(Files.readAllBytes(file.toPath()));
    }
    // Written after the last file's bytes, where the next header would otherwise start.
    gzip.write("endTransfer\r\n".getBytes(StandardCharsets.UTF_8));
    // finish writes the gzip trailer into out; closing out without it would leave the compressed
    // data incomplete.
    gzip.finish();
    out.close();
    // files must hold at least one entry, or this index is -1 and throws.
    File last = new File(remoteDir, files[files.length - 1].getName());
    // Polls for at most 50 × 100 ms, 5 seconds, until the last file has all its bytes; if it never
    // does, the loop just ends and the caller's assertions report the gap.
    for (int i = 0; i < 50 && last.length() < files[files.length - 1].length(); i++) {
      Thread.sleep(100);
    }
  }

  @Test
  public void publishesAProjectSentOverHttp() throws Exception {
    Project.key();
    // With the workspace cleared first, the later check on cities.TAB only passes if this run's
    // publish created it.
    com.obbelio.util.FileUtil.deleteDirectory("target/kms-data/workspaces/pubcities");
    File local = new File("target/ws-publish");
    Project.files(local, "pubcities");
    File wor = new File(local, "pubcities.wor");
    File tab = new File(local, "cities.TAB");
    // 30000 bytes of i * 7 cut to a byte, e.g. i = 40 gives 280, stored as 24, so a shifted or
    // truncated copy fails the comparison below.
    byte[] map = new byte[30000];
    for (int i = 0; i < map.length; i++) {
      map[i] = (byte) (i * 7);
    }
    File dat = new File(local, "cities.DAT");
    Files.write(dat.toPath(), map);
    // The header carries this time, and the assertion on the copy shows the server sets it on the
    // received file.
    wor.setLastModified(1356998400000L);

    WebApp.Answer params = WebApp.get("servlet/publisher.server./RetrieveFilesTransferParameters");
    assertTrue(params.body, params.body.startsWith("remoteDir="));
    // The answer is one line "remoteDir=<path>"; trim drops its line end before the prefix is cut
    // off.
    String remoteDir = params.body.trim().substring("remoteDir=".length());
    // Sent last, the .wor file is the one send waits on.
    send(remoteDir, dat, tab, wor);
    assertTrue(java.util.Arrays.equals(map, Files.readAllBytes(new File(remoteDir, "cities.DAT").toPath())));
    assertEquals(1356998400000L, new File(remoteDir, "pubcities.wor").lastModified());

    // the applet asks which of its files are already there
    HttpURLConnection exist = (HttpURLConnection) new URL(WebApp.url("servlet/publisher.server./FilesExist")).openConnection();
    exist.setDoOutput(true);
    exist.setRequestProperty("Content-Type", "text/plain");
    try (OutputStream body = exist.getOutputStream()) {
      // One name per line, numbered from 0; only cities.TAB was sent, so other.TAB is not
      // reported.
      body.write(("folder=" + remoteDir + "\r\nfilename0=other.TAB\r\nfilename1=cities.TAB\r\n").getBytes(StandardCharsets.UTF_8));
    }
    // The conflict is numbered 0 although its name was filename1: the answer counts conflicts, not
    // request positions.
    assertEquals("conflict0=cities.TAB", new String(exist.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());

    // then has the server check and publish them
    WebApp.Answer published = WebApp.get("lic/publish/serverVerification.do?remoteDir=" + java.net.URLEncoder.encode(remoteDir, "UTF-8"));
    // Publishing answers with the encoded key of the workspace the sent files name, puts the files
    // in that workspace's folder and removes the transfer folder.
    assertTrue(published.body, published.body.endsWith("workspaceKey=" + StringUtil.encode("pubcities")));
    assertTrue(new File("target/kms-data/workspaces/pubcities/cities.TAB").exists());
    assertTrue(!new File(remoteDir).exists());

    // a block for a handler that the session no longer holds is refused, not taken as sent
    HttpURLConnection lost = (HttpURLConnection) new URL(WebApp.url("servlet/com.obbelio.net.OverHttpInputStreamServlet")).openConnection();
    lost.setDoOutput(true);
    // The handler header names an instance that this new connection's session never created.
    lost.setRequestProperty(OverHttpOutputStream.HANDLER, "0_OverHttpInputStreamHandler");
    try (OutputStream body = lost.getOutputStream()) {
      body.write(map, 0, 100);
    }
    // 500 tells the sender the block was lost; a success code would let it believe the data
    // arrived.
    assertEquals(500, lost.getResponseCode());
  }

  @Test
  public void onlyAFolderTheServerGaveIsFilledPublishedOrCleared() throws Exception {
    Project.key();
    // A real, canonical path the server never handed out, already holding another project's files.
    File other = new File("target/ws-other").getCanonicalFile();
    com.obbelio.util.FileUtil.deleteDirectory(other.getPath());
    Project.files(other, "othercities");
    File local = new File("target/ws-sent");
    local.mkdirs();
    File sent = new File(local, "sent.txt");
    Files.write(sent.toPath(), "sent".getBytes(StandardCharsets.UTF_8));
    // Either outcome, an exception or a quiet end, is accepted; the assertions after it check that
    // nothing was written.
    try {
      send(other.getPath(), sent);
    } catch (java.io.IOException refused) {
      // the server may end the transfer at once
    }
    assertTrue(!new File(other, "sent.txt").exists());
    // Verifying that path must neither publish it nor touch its files.
    WebApp.Answer published = WebApp.get("lic/publish/serverVerification.do?remoteDir=" + java.net.URLEncoder.encode(other.getPath(), "UTF-8"));
    assertTrue(published.body, !published.body.contains("workspaceKey="));
    assertTrue(new File(other, "othercities.wor").exists());

    // a transfer's cancel clears the folder that the server gave, and no other
    String remoteDir = WebApp.get("servlet/publisher.server./RetrieveFilesTransferParameters").body.trim().substring("remoteDir=".length());
    // A real transfer fills the handed-out folder, so the abort below has something to remove.
    send(remoteDir, sent);
    // The foreign path is aborted first; the final assertion shows it is left alone.
    WebApp.get("servlet/publisher.server./AbortTransfer?remoteDir=" + java.net.URLEncoder.encode(other.getPath(), "UTF-8"));
    WebApp.get("servlet/publisher.server./AbortTransfer?remoteDir=" + java.net.URLEncoder.encode(remoteDir, "UTF-8"));
    // Waits up to 5 seconds for the folder to go.
    for (int i = 0; i < 50 && new File(remoteDir).exists(); i++) {
      Thread.sleep(100);
    }
    assertTrue(!new File(remoteDir).exists());
    assertTrue(new File(other, "othercities.wor").exists());
  }
}
