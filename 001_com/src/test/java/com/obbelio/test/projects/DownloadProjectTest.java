package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

public class DownloadProjectTest {
  private static List<String> names(WebApp.Answer zip) throws Exception {
    List<String> names = new ArrayList<>();
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
      for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
        names.add(new File(entry.getName()).getName());
      }
    }
    return names;
  }

  /** A project is downloaded as a zip of its workspace files, and only with the download permission. */
  @Test
  public void downloadsTheProjectAsAZip() throws Exception {
    Project.create("Zipped", "Zipped cities", "", 1356998400000L, "anonymous", "view", "download");
    WebApp.Answer zip = WebApp.get("servlet/get.server./DownloadWorkspace?workspaceKey=5a6970706564");
    assertEquals(200, zip.status);
    assertTrue(names(zip).toString(), names(zip).contains("Zipped.wor") && names(zip).contains("cities.TAB"));

    Project.create("Kept", "Kept cities", "", 1356998400000L, "anonymous", "view");
    assertNotEquals(200, WebApp.get("servlet/get.server./DownloadWorkspace?workspaceKey=4b657074").status);
  }

  /** A geobase table is downloaded as a zip of its files by a caller with the download permission on it. */
  @Test
  public void downloadsAGeobaseTable() throws Exception {
    File root = new File("target/kms-data/geodata").getCanonicalFile();
    root.mkdirs();
    File tab = new File(root, "cities.TAB");
    Files.write(tab.toPath(), Project.tab("cities").getBytes(StandardCharsets.ISO_8859_1));
    try (Connection c = Project.db()) {
      Project.insert(c, "DELETE FROM pnsRootReferences WHERE description = ?", "Geodata");
      Project.insert(c, "INSERT INTO pnsRootReferences VALUES (?, ?)", root.getPath(), "Geodata");
      Project.insert(c, "DELETE FROM pnsSharedTables WHERE pathName = ?", tab.getPath());
      Project.insert(c, "INSERT INTO pnsSharedTables (pathName) VALUES (?)", tab.getPath());
      Project.insert(c, "DELETE FROM pnsSharedTablesAcl WHERE pathName = ?", tab.getPath());
      Project.insert(c, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", tab.getPath(), "anonymous", "download");
    }
    WebApp.Answer zip = WebApp.get("servlet/get.server./DownloadNode?root=Geodata&path=cities.TAB");
    assertEquals(200, zip.status);
    assertTrue(names(zip).toString(), names(zip).contains("cities.TAB"));
  }
}
