package com.obbelio.test.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.util.bundletranslator.CSVImporter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The command-line tools, each run through its main (in a JVM of its own where it exits). */
public class ToolsTest {
  static final File HOME = new File("target/ws-tools").getAbsoluteFile();

  /**
   * Runs main of the class in a new JVM in the folder dir, with the given system properties first;
   * on the class path of the tests, less the embedded server's naming, led by the programs' JNDI
   * settings (src/main/jndi, their files found from dir).
   */
  static String run(File dir, String... command) throws Exception {
    StringBuilder classPath = new StringBuilder(new File("src/main/jndi").getAbsolutePath() + File.pathSeparator);
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      if (!entry.contains("jetty-jndi")) {
        classPath.append(entry).append(File.pathSeparator);
      }
    }
    List<String> line = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", classPath.toString(), "-Dorg.osjava.sj.root=" + new File("src/main/jndi/env").getAbsolutePath()));
    line.addAll(Arrays.asList(command));
    dir.mkdirs();
    Process process = new ProcessBuilder(line).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  static void write(File file, String text) throws Exception {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void ddlCreatorBuildsADatabaseAndUnlockFreesAUser() throws Exception {
    File dir = new File(HOME, "db");
    CSVImporter.deleteDirectory(dir);
    String db = new File(dir, "kms").getPath();
    write(new File(dir, "profiles.ddl"), "CREATE TABLE pnsProfiles (userLogin VARCHAR(255) PRIMARY KEY,\n"
        + " locked BOOLEAN, loginTries INTEGER)\n\n\nINSERT INTO pnsProfiles VALUES ('jo', TRUE, 5)\n\n"
        + "INSERT INTO pnsProfiles VALUES ('al', TRUE, 3)\n");
    run(dir, "com.obbelio.db.DDLDatabaseCreator", "profiles.ddl", "jdbc:hsqldb:file:" + db, "org.hsqldb.jdbc.JDBCDriver", "SA");
    String said = run(dir, "-Dkms.db=" + db, "com.obbelio.map.security.Unlock", "jo");
    assertTrue(said, said.contains("INFO com.obbelio.map.security.Unlock - com.obbelio.map.security.Unlock : Unlocked user jo sucessfully"));
    assertFalse(said, said.contains("SLF4J"));
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db + ";shutdown=true", "SA", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT userLogin, locked, loginTries FROM pnsProfiles ORDER BY userLogin")) {
      assertTrue(rs.next());
      assertEquals("al true 3", rs.getString(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3));
      assertTrue(rs.next());
      assertEquals("jo false 0", rs.getString(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3));
      assertFalse(rs.next());
    }
  }

  @Test
  public void exporterWritesTheListedBundlesAsOneTable() throws Exception {
    File dir = new File(HOME, "export");
    CSVImporter.deleteDirectory(dir);
    write(new File(dir, "src/java/com/obbelio/util/bundletranslator/bundles_list.txt"), "res/Messages\n");
    write(new File(dir, "res/Messages.properties"), "greeting=Hello\nfarewell=Bye, {0}\n");
    write(new File(dir, "res/Messages_fr.properties"), "greeting=Bonjour\n");
    run(dir, "com.obbelio.util.bundletranslator.CSVExporter", "bundles.txt");
    String table = new String(Files.readAllBytes(new File(dir, "bundles.txt").toPath()), StandardCharsets.UTF_16LE);
    assertEquals("\uFEFFFileName\tkey\tcomments\tdefault\tfr\tde\tfi\n"
        + "res/Messages\tgreeting\t\tHello\tBonjour\t@NULL@\t@NULL@\n"
        + "res/Messages\tfarewell\t\tBye, {0}\t@NULL@\t@NULL@\t@NULL@\n", table);
  }

  @Test
  public void importerWritesEachTranslationAsABundle() throws Exception {
    File dir = new File(HOME, "import");
    CSVImporter.deleteDirectory(dir);
    // as CSVExporter writes it: UTF-16LE after a byte order mark
    dir.mkdirs();
    Files.write(new File(dir, "bundles.txt").toPath(), ("\uFEFFFileName\tkey\tcomments\tdefault\tfr\tde\n"
        + "res/Messages\tgreeting\t\tHello\t\u00c9t\u00e9\t@NULL@\n"
        + "res/Messages\tfarewell\t\tBye {0}\tC'est {0}\t@NULL@\n").getBytes(StandardCharsets.UTF_16LE));
    CSVImporter.main(new String[] {dir.getPath(), new File(dir, "bundles.txt").getPath()});
    List<String> fr = Files.readAllLines(new File(dir, "res/Messages_fr.properties").toPath());
    assertTrue(fr.toString(), fr.contains("greeting=\\u00c9t\\u00e9"));
    assertTrue(fr.toString(), fr.contains("farewell=C''est {0}"));
    assertFalse(new File(dir, "res/Messages_de.properties").exists());
    assertFalse(new File(dir, "res/Messages.properties").exists());
  }

  /** A fresh database of the server's schema in dir, with the given statements run after it. */
  static String database(File dir, String... statements) throws Exception {
    String db = new File(dir, "db/kms").getPath();
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db + ";shutdown=true", "SA", "");
        java.sql.Statement s = c.createStatement()) {
      String schema = new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/db/schema.sql").toPath()), StandardCharsets.UTF_8);
      for (String statement : schema.replaceAll("(?m)^--.*$", "").split(";")) {
        if (!statement.trim().isEmpty()) {
          s.execute(statement);
        }
      }
      for (String statement : statements) {
        s.execute(statement);
      }
    }
    return db;
  }

  @Test
  public void replicationMovesAProjectToAnotherServer() throws Exception {
    File from = new File(HOME, "replication/from");
    File to = new File(HOME, "replication/to");
    File store = new File(HOME, "replication/store");
    CSVImporter.deleteDirectory(new File(HOME, "replication"));
    store.mkdirs();
    File project = new File(from, "target/kms-data/workspaces/rep");
    write(new File(project, "rep.wor"), "!Workspace\r\n!Version 650\r\n!Charset WindowsLatin1\r\n"
        + "Open Table \"towns.TAB\" As towns Interactive\r\nMap From towns\r\n  Position (0.05,0.05) Units \"in\"\r\n"
        + "  Width 6 Units \"in\" Height 4 Units \"in\"\r\nSet Map\r\n  CoordSys Earth Projection 1, 104\r\n  Center (10,20)\r\n"
        + "  Zoom 400 Units \"km\"\r\n");
    write(new File(project, "towns.TAB"), "!table\r\n!version 300\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
        + "  Type NATIVE Charset \"WindowsLatin1\"\r\n  Fields 1\r\n    NAME Char (20) ;\r\n");
    String key = com.obbelio.util.StringUtil.encode("rep");
    String fromDb = database(from, "INSERT INTO pnsProjects VALUES ('rep')", "INSERT INTO pnsProjectsAcl VALUES ('rep', 'ann', 'owner')",
        "INSERT INTO pnsProjectsProperties VALUES ('rep', 'title', 'Towns')");
    String toDb = database(to);
    run(from, "-Dkms.db=" + fromDb, "com.obbelio.map.replication.ReplicationTool", "export", key, store.getPath());
    assertTrue(Files.readAllLines(new File(store, "rep_dependencies.txt").toPath()).contains("USER: ann, Project permissions"));
    assertFalse(project.exists());
    run(to, "-Dkms.db=" + toDb, "com.obbelio.map.replication.ReplicationTool", "import", key, store.getPath());
    assertTrue(new File(to, "target/kms-data/workspaces/rep/towns.TAB").exists());
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + toDb + ";shutdown=true", "SA", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT a.principal, a.permission, p.propertyValue FROM pnsProjects j"
            + " JOIN pnsProjectsAcl a ON a.workspaceKey = j.workspaceKey JOIN pnsProjectsProperties p ON p.workspaceKey = j.workspaceKey")) {
      assertTrue(rs.next());
      assertEquals("ann owner Towns", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
    }
  }
}
