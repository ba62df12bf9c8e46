package com.obbelio.test.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class UnlockTest {

  /**
   * Unlock run as the README says, outside the server: its DataSource comes from the JNDI files of
   * src/main/jndi over the database kms.db, and what it logs reaches the console through log4j.
   */
  @Test
  public void unlocksAUserThroughTheProgramsDataSource() throws Exception {
    File db = new File("target/cli-db").getAbsoluteFile();
    for (File f : db.listFiles() == null ? new File[0] : db.listFiles()) {
      f.delete();
    }
    String url = "jdbc:hsqldb:file:" + db + "/kms;hsqldb.lock_file=false";
    try (Connection c = DriverManager.getConnection(url, "SA", ""); Statement s = c.createStatement()) {
      s.execute(new String(Files.readAllBytes(new File("src/main/webapp/WEB-INF/db/schema.sql").toPath()), "UTF-8"));
      s.execute("INSERT INTO pnsProfiles (userLogin, locked, loginTries) VALUES ('alice', TRUE, 5)");
      s.execute("SHUTDOWN");
    }

    String output = Programs.java(new File("."), "src/main/jndi", "-Dkms.db=" + db + "/kms",
        "com.obbelio.map.security.Unlock", "alice");

    assertTrue(output, output.contains("INFO com.obbelio.map.security.Unlock - com.obbelio.map.security.Unlock : Unlocked user alice sucessfully"));
    assertFalse(output, output.contains("SLF4J"));
    try (Connection c = DriverManager.getConnection(url, "SA", "");
        ResultSet rs = c.createStatement().executeQuery("SELECT locked, loginTries FROM pnsProfiles WHERE userLogin = 'alice'")) {
      rs.next();
      assertFalse(rs.getBoolean(1));
      assertEquals(0, rs.getInt(2));
    }
  }
}
