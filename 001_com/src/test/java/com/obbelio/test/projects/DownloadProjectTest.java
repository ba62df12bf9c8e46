package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class DownloadProjectTest {
  /** A project is downloaded as a zip of its workspace files, and only with the download permission. */
  @Test
  public void downloadsTheProjectAsAZip() throws Exception {
    Project.create("Zipped", "Zipped cities", "", 1356998400000L, "anonymous", "view", "download");
    WebApp.Answer zip = WebApp.get("servlet/get.server./DownloadWorkspace?workspaceKey=5a6970706564");
    assertEquals(200, zip.status);
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(entry.getName());
      }
    }
    assertTrue(names.toString(), names.toString().contains("Zipped.wor") && names.toString().contains("cities.TAB"));

    Project.create("Kept", "Kept cities", "", 1356998400000L, "anonymous", "view");
    assertNotEquals(200, WebApp.get("servlet/get.server./DownloadWorkspace?workspaceKey=4b657074").status);
  }
}
