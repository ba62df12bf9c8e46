/*
 * Runs KMSScriptRunner against in-memory HSQLDB databases: each test feeds a script through a
 * StringReader, then checks the runner's count of statements run and the rows left in the tables.
 * The tests vary the third constructor flag, which decides whether a failing statement ends the
 * run with an SQLException or lets the rest of the script go on.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

import com.obbelio.map.system.maintenance.KMSScriptRunner;

/** The SQL script of an update: how statements are split, and what an error does. */
public class ScriptRunnerTest {

  /**
   * Each test passes its own name, so the tables one test creates are not seen by another.
   */
  private static Connection memory(String name) throws Exception {
    return DriverManager.getConnection("jdbc:hsqldb:mem:" + name, "SA", "");
  }

  @Test
  public void statementsEndAtASemicolonAtTheEndOfALineAndCommentsAreSkipped() throws Exception {
    try (Connection db = memory("split")) {
      KMSScriptRunner runner = new KMSScriptRunner(db, true, true);
      // The first line ends in a semicolon but is a comment, so it is skipped, as is the "//"
      // line; CREATE spans two lines and ends at "b INTEGER);"; the semicolon inside 'x;y' is not
      // at a line's end, so it splits nothing; the last INSERT has no semicolon and still runs.
      runner.runScript(new StringReader("-- a comment;\nCREATE TABLE t (a VARCHAR(20),\n b INTEGER);\n"
          + "// another comment\nINSERT INTO t VALUES ('x;y', 1);\n\nINSERT INTO t\nVALUES ('z', 2)"));
      // CREATE and the two INSERTs: comments and blank lines are not counted.
      assertEquals(3, runner.getQueriesQuantity());
      ResultSet rs = db.createStatement().executeQuery("SELECT a FROM t ORDER BY b");
      rs.next();
      // Ordered by b, the first row is b = 1, whose value kept its inner semicolon.
      assertEquals("x;y", rs.getString(1));
      // A second row exists only if the final statement without a semicolon was run.
      assertTrue(rs.next());
    }
  }

  @Test
  public void aFailingStatementStopsTheScriptAndIsLogged() throws Exception {
    try (Connection db = memory("stop")) {
      KMSScriptRunner runner = new KMSScriptRunner(db, false, true);
      StringWriter log = new StringWriter();
      runner.setLogWriter(new PrintWriter(log, true));
      try {
        runner.runScript(new StringReader("CREATE TABLE s (a INTEGER);\nINSERT INTO missing VALUES (1);\nINSERT INTO s VALUES (2);"));
        // Reached only if runScript returns normally despite the missing table.
        fail("the error of the second statement");
      } catch (SQLException e) {
        assertTrue(log.toString(), log.toString().contains("Error: "));
      }
      // Only the CREATE counts: the failing INSERT and the one after it are not.
      assertEquals(1, runner.getQueriesQuantity());
    }
  }

  @Test
  public void withoutStopOnErrorTheOtherStatementsRun() throws Exception {
    try (Connection db = memory("goon")) {
      KMSScriptRunner runner = new KMSScriptRunner(db, true, false);
      runner.runScript(new StringReader("CREATE TABLE u (a INTEGER);\nINSERT INTO missing VALUES (1);\nINSERT INTO u VALUES (2);"));
      // The failed INSERT is not counted; the CREATE and the last INSERT are, and u's single row
      // shows the last INSERT ran.
      assertEquals(2, runner.getQueriesQuantity());
      ResultSet rs = db.createStatement().executeQuery("SELECT COUNT(*) FROM u");
      rs.next();
      assertEquals(1, rs.getInt(1));
    }
  }
}
