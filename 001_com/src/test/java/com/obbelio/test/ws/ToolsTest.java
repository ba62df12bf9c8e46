/*
 * Runs the program's command-line tools as a user would, each through its main, with files
 * prepared under target/ws-tools. Tools that end their JVM are started as child processes by run,
 * which fails the test with the tool's output when the exit status is not 0; the CSV importer is
 * called directly. Each test clears its own folder first, so files from earlier runs cannot
 * satisfy its checks.
 */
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
  /**
   * Made absolute so its subfolders can serve as working folders of child processes.
   */
  static final File HOME = new File("target/ws-tools").getAbsoluteFile();

  /**
   * Runs main of the class in a new JVM in the folder dir, with the given system properties first;
   * on the class path of the tests, less the embedded server's naming, led by the programs' JNDI
   * settings (src/main/jndi, their files found from dir).
   */
  static String run(File dir, String... command) throws Exception {
    // src/main/jndi comes first on the class path, so its settings win over any of the same name
    // further on.
    StringBuilder classPath = new StringBuilder(new File("src/main/jndi").getAbsolutePath() + File.pathSeparator);
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // Entries of the embedded server's naming library are left out, so the child uses the JNDI
      // settings above.
      if (!entry.contains("jetty-jndi")) {
        classPath.append(entry).append(File.pathSeparator);
      }
    }
    // The child runs the running JVM's own java binary; the caller's arguments follow, so they may
    // add -D options before the class name.
    List<String> line = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", classPath.toString(), "-Dorg.osjava.sj.root=" + new File("src/main/jndi/env").getAbsolutePath()));
    line.addAll(Arrays.asList(command));
    dir.mkdirs();
    // Errors are merged into the output, which is read to the end before waitFor so the child
    // cannot stall on a full pipe.
    Process process = new ProcessBuilder(line).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    // A non-zero exit fails with an AssertionError whose message is the output, which a caller may
    // catch to check a failure.
    assertEquals(output, 0, process.waitFor());
    return output;
  }

  static void write(File file, String text) throws Exception {
    // Parent folders are created first.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void ddlCreatorBuildsADatabaseAndUnlockFreesAUser() throws Exception {
    File dir = new File(HOME, "db");
    CSVImporter.deleteDirectory(dir);
    String db = new File(dir, "kms").getPath();
    // Statements are separated by blank lines, one of them spanning two lines; both users start
    // locked.
    write(new File(dir, "profiles.ddl"), "CREATE TABLE pnsProfiles (userLogin VARCHAR(255) PRIMARY KEY,\n"
        + " locked BOOLEAN, loginTries INTEGER)\n\n\nINSERT INTO pnsProfiles\nVALUES ('jo', TRUE, 5)\n\n"
        + "INSERT INTO pnsProfiles VALUES ('al', TRUE, 3)\n");
    run(dir, "com.obbelio.db.DDLDatabaseCreator", "profiles.ddl", "jdbc:hsqldb:file:" + db, "org.hsqldb.jdbc.JDBCDriver", "SA");
    // Unlock reads the database path from kms.db and the login from its argument.
    String said = run(dir, "-Dkms.db=" + db, "com.obbelio.map.security.Unlock", "jo");
    assertTrue(said, said.contains("INFO com.obbelio.map.security.Unlock - com.obbelio.map.security.Unlock : Unlocked user jo sucessfully"));
    // No SLF4J setup warnings may appear in the tool's output.
    assertFalse(said, said.contains("SLF4J"));
    // shutdown=true closes the file database when this connection closes.
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + db + ";shutdown=true", "SA", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT userLogin, locked, loginTries FROM pnsProfiles ORDER BY userLogin")) {
      assertTrue(rs.next());
      assertEquals("al true 3", rs.getString(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3));
      assertTrue(rs.next());
      // The other user stays as it was; the unlocked one has locked false and 0 login tries.
      assertEquals("jo false 0", rs.getString(1) + " " + rs.getBoolean(2) + " " + rs.getInt(3));
      assertFalse(rs.next());
    }

    // a database without the profiles: the tool says so in its exit status
    AssertionError failed = null;
    try {
      // An empty database: the tool must exit non-zero, which run turns into the AssertionError
      // caught here.
      run(dir, "-Dkms.db=" + new File(dir, "empty").getPath(), "com.obbelio.map.security.Unlock", "jo");
    } catch (AssertionError e) {
      failed = e;
    }
    assertTrue(String.valueOf(failed), failed != null && failed.getMessage().contains("Operation unlock failed"));
  }

  @Test
  public void exporterWritesTheListedBundlesAsOneTable() throws Exception {
    File dir = new File(HOME, "export");
    CSVImporter.deleteDirectory(dir);
    // The exporter finds the bundle list at this path under its working folder; the list names one
    // bundle, without a locale.
    write(new File(dir, "src/java/com/obbelio/util/bundletranslator/bundles_list.txt"), "res/Messages\n");
    write(new File(dir, "res/Messages.properties"), "greeting=Hello\nfarewell=Bye, {0}\n");
    write(new File(dir, "res/Messages_fr.properties"), "greeting=Bonjour\n");
    // bundles.txt is written in the working folder.
    run(dir, "com.obbelio.util.bundletranslator.CSVExporter", "bundles.txt");
    String table = new String(Files.readAllBytes(new File(dir, "bundles.txt").toPath()), StandardCharsets.UTF_16LE);
    // UTF-16LE after a byte order mark, tab-separated, with columns fr, de and fi; a missing
    // translation is @NULL@ and the comments column stays empty.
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
    // a bundle already there: its other keys stay, the imported translation replaces its own
    write(new File(dir, "res/Messages_fr.properties"), "greeting=Salut\nold=Vieux\n");
    // Called in this JVM; the first argument is the root that bundle paths are relative to.
    CSVImporter.main(new String[] {dir.getPath(), new File(dir, "bundles.txt").getPath()});
    List<String> fr = Files.readAllLines(new File(dir, "res/Messages_fr.properties").toPath());
    // Non-ASCII letters are written as Unicode escapes.
    assertTrue(fr.toString(), fr.contains("greeting=\\u00c9t\\u00e9"));
    // The apostrophe is doubled, as java.text.MessageFormat reads a single one as a quote.
    assertTrue(fr.toString(), fr.contains("farewell=C''est {0}"));
    assertTrue(fr.toString(), fr.contains("old=Vieux"));
    // @NULL@ means no de bundle is written, and the default column writes no base bundle.
    assertFalse(new File(dir, "res/Messages_de.properties").exists());
    assertFalse(new File(dir, "res/Messages.properties").exists());
  }
}
