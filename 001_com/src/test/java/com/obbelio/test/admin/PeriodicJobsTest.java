/*
 * Runs two maintenance jobs directly in the test JVM against the web app's database and checks the
 * rows they leave. The cleaner gets two shared-table entries: one whose file exists and one whose
 * file was never made. The space logger gets a root folder whose one file changes size between
 * runs. Both tests first request the same admin page, then open the database through
 * AdminJobsTest.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.map.log.HDSpaceLogger;
import com.obbelio.map.server.maintenance.SharedTablesCleaner;
import com.obbelio.test.WebApp;

/** The rules of the periodic elements that PeriodicThreadManager runs in the server. */
public class PeriodicJobsTest {

  /**
   * True when the query, with its one parameter bound to value, returns at least one row.
   */
  private static boolean has(Connection db, String sql, String value) throws Exception {
    try (PreparedStatement st = db.prepareStatement(sql)) {
      st.setString(1, value);
      return st.executeQuery().next();
    }
  }

  @Test
  public void sharedTablesCleanerForgetsOnlyTheTablesWhoseFileIsGone() throws Exception {
    WebApp.get("ui/base/pub/admin/NavHitLog.do?group=2");
    File kept = File.createTempFile("kept", ".tab");
    kept.deleteOnExit();
    // Same folder as the kept file, with a nanoTime suffix so no file of that name exists; it is
    // never created.
    String gone = new File(kept.getParentFile(), "gone-" + System.nanoTime() + ".tab").getPath();
    try (Connection db = AdminJobsTest.db()) {
      for (String path : new String[] {kept.getPath(), gone}) {
        // Each path gets a row in both tables, so the checks below show that the cleaner drops the
        // ACL row together with the table row.
        WebApp.update(db, "INSERT INTO pnsSharedTables VALUES (?, ?)", path, 1);
        WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", path, "anonymous", "view");
      }
      // Called directly rather than through its periodic schedule, so its effect is in the
      // database before the assertions run.
      new SharedTablesCleaner().execute();
      assertTrue(has(db, "SELECT * FROM pnsSharedTables WHERE pathName = ?", kept.getPath()));
      assertTrue(has(db, "SELECT * FROM pnsSharedTablesAcl WHERE pathName = ?", kept.getPath()));
      assertFalse(has(db, "SELECT * FROM pnsSharedTables WHERE pathName = ?", gone));
      assertFalse(has(db, "SELECT * FROM pnsSharedTablesAcl WHERE pathName = ?", gone));
    }
  }

  /**
   * Returns the current, smallest and largest size for the geobase as a three-element array, and
   * fails unless exactly one row exists.
   */
  private static long[] space(Connection db, String geobase) throws Exception {
    try (PreparedStatement st = db.prepareStatement(
        "SELECT occupiedHDSpace, occupiedMinHDSpace, occupiedMaxHDSpace FROM pnsHDSpace WHERE geobaseName = ?")) {
      st.setString(1, geobase);
      ResultSet rs = st.executeQuery();
      assertTrue(rs.next());
      long[] sizes = {rs.getLong(1), rs.getLong(2), rs.getLong(3)};
      assertFalse("one row a folder and month", rs.next());
      return sizes;
    }
  }

  @Test
  public void spaceLoggerKeepsTheMonthsCurrentSmallestAndLargestSize() throws Exception {
    WebApp.get("ui/base/pub/admin/NavHitLog.do?group=2");
    File root = new File("target/hd-space-root").getAbsoluteFile();
    root.mkdirs();
    File data = new File(root, "data.dat");
    try (Connection db = AdminJobsTest.db(); RandomAccessFile file = new RandomAccessFile(data, "rw")) {
      // Registers the folder as a root of the geobase whose space rows are read back below.
      WebApp.update(db, "INSERT INTO pnsRootReferences VALUES (?, ?)", root.getPath(), "Space geobase");
      file.setLength(300);
      HDSpaceLogger.log();
      // After one run the current size equals the file's 300 bytes, so the file is all that the
      // folder's size counts.
      assertEquals(300, space(db, "Space geobase")[0]);
      file.setLength(500);
      HDSpaceLogger.log();
      file.setLength(100);
      HDSpaceLogger.log();
      file.setLength(200);
      HDSpaceLogger.log();
      // Sizes logged 300, 500, 100, 200 leave current 200 (the last), smallest 100 and largest 500
      // in the single row.
      long[] sizes = space(db, "Space geobase");
      assertEquals(200, sizes[0]);
      assertEquals(100, sizes[1]);
      assertEquals(500, sizes[2]);
    }
  }
}
