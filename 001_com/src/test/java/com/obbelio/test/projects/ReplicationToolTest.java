/*
 * Runs the replication tool's export and import commands inside this JVM through Programs.main,
 * always with the same key argument, and checks the files under target/replications and the Repl
 * rows in the database. One saved session row shows what a plain -R import keeps and what -S
 * drops. The store is emptied before each export, so each import reads only the files that this
 * test just wrote.
 */
package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.map.replication.ReplicationTool;
import com.obbelio.test.WebApp;
import com.obbelio.test.cli.Programs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class ReplicationToolTest {
  /** The tool ends with System.exit; the test JVM goes on. */
  private static void run(String... args) throws Exception {
    Programs.main(ReplicationTool.class, args);
  }

  private static int count(String table) throws Exception {
    // The table name is concatenated because JDBC cannot bind it as a parameter; only the key is
    // bound.
    try (Connection c = Project.db(); PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM " + table + " WHERE workspaceKey = ?")) {
      st.setString(1, "Repl");
      ResultSet rs = st.executeQuery();
      rs.next();
      return rs.getInt(1);
    }
  }

  /**
   * Export moves the project out with its rows as SQL; import brings it back, replacing only with -R,
   * and without its saved sessions with -S.
   */
  @Test
  public void exportsAndImportsAProject() throws Exception {
    WebApp.get("ui/base/pub/projects/projectList.do");
    Project.create("Repl", "Replicated cities", "", 1356998400000L, "anonymous", "view");
    try (Connection c = Project.db()) {
      // Removes sessions from earlier runs, so later counts see only the row inserted next.
      Project.insert(c, "DELETE FROM pnsSessionInfo WHERE workspaceKey = ?", "Repl");
      // One saved session for Repl: expected back after an import with -R and absent after one
      // with -R -S.
      WebApp.update(c, "INSERT INTO pnsSessionInfo VALUES (?, ?, ?, ?, ?, ?, ?, ?)", 77, "Repl", 0, java.sql.Date.valueOf("2013-01-02"), "Evening",
          java.sql.Date.valueOf("2013-01-01"), true, "saved");
    }
    File store = new File("target/replications");
    Project.deleteTree(store);
    store.mkdirs();

    // Export moves the project: its folder appears under the store and leaves HOME.
    run("export", "5265706c", store.getPath());
    assertTrue(new File(store, "Repl/Repl.wor").exists());
    assertFalse(new File(Project.HOME, "Repl").exists());
    String sql = new String(Files.readAllBytes(new File(store, "Repl.sql").toPath()), StandardCharsets.UTF_8);
    assertTrue(sql, sql.contains("INSERT INTO pnsProjectsAcl (workspaceKey, principal, permission) VALUES ('Repl', 'anonymous', 'view')"));
    assertTrue(new String(Files.readAllBytes(new File(store, "Repl_dependencies.txt").toPath()), StandardCharsets.UTF_8)
        .contains("USER: anonymous, Project permissions"));

    // Without -R the import restores nothing, because the project's rows are still in the
    // database.
    run("import", "5265706c", store.getPath());
    assertFalse("the project is still in the database", new File(Project.HOME, "Repl").exists());

    run("import", "5265706c", store.getPath(), "-R");
    assertTrue(new File(Project.HOME, "Repl/Repl.wor").exists());
    assertEquals(1, count("pnsProjectsAcl"));
    assertEquals(1, count("pnsSessionInfo"));
    assertTrue(WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text").body.contains("Replicated cities"));

    Project.deleteTree(store);
    // The store is emptied and exported again from the project that the -R import brought back.
    store.mkdirs();
    run("export", "5265706c", store.getPath());
    run("import", "5265706c", store.getPath(), "-R", "-S");
    assertEquals(1, count("pnsProjectsAcl"));
    assertEquals(0, count("pnsSessionInfo"));
  }
}
