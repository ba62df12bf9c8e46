package com.obbelio.test.cli;

import static org.junit.Assert.assertEquals;

import com.obbelio.util.bundletranslator.CSVImporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class BundleTranslatorTest {

  private static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
  }

  /** The bundles that CSVExporter lists (its bundles_list.txt under its working directory) come back from CSVImporter. */
  @Test
  public void importerReadsTheExportersList() throws Exception {
    File dir = new File("target/cli-bundles").getAbsoluteFile();
    write(new File(dir, "src/java/com/obbelio/util/bundletranslator/bundles_list.txt"), "b/Strings\n");
    write(new File(dir, "b/Strings.properties"), "greeting=Summer\n");
    write(new File(dir, "b/Strings_fr.properties"), "greeting=\\u00c9t\\u00e9\n");

    Programs.java(dir, "", "com.obbelio.util.bundletranslator.CSVExporter", "export.txt");
    File imported = new File(dir, "imported");
    CSVImporter.main(new String[] {imported.getPath(), new File(dir, "export.txt").getPath()});

    Properties fr = new Properties();
    try (InputStream in = new FileInputStream(new File(imported, "b/Strings_fr.properties"))) {
      fr.load(in);
    }
    assertEquals("\u00c9t\u00e9", fr.getProperty("greeting"));
  }
}
