/*
 * Tests the geobase connection step through the web app: a direct JDBC URL, a server given by
 * host, port and instance, and connections saved under a name. url() resets the wizard's session
 * for the test folder before each attempt and gives the URL of the program's own file database,
 * which every test connects to. The tests that log in always log out in finally, so later tests do
 * not inherit an administrator or user session.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.hsqldb.server.Server;
import org.junit.Test;

/** Managing a database connection (map.geobase.ManConnection): connect and list the tables. */
public class ConnectionTest {
  /** The table wizard's start in a folder of the geobase, in a session with a language. */
  static String url() throws Exception {
    Data.project();
    // English is chosen so that messages such as "Connection failed" match.
    WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
    // Clears the stored connection properties of the folder's wizard, so one attempt does not
    // carry over to the next. The action answers with a redirect.
    WebApp.Answer answer = WebApp.get("map.geobase.RemoveSessionProperties.do?attributeName=dBconnectionProperties&noBack=true"
        + "&root=Projects+Files&folder=" + Data.PROJECT);
    assertEquals(answer.toString(), 302, answer.status);
    // The URL turns off HSQLDB's lock file for the database file named by the kms.db system
    // property.
    return "jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false";
  }

  @Test
  public void connectsAndListsTheTablesOfTheDatabase() throws Exception {
    WebApp.Answer answer = WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", url(),
        "user", "SA", "password", "");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains(Data.TABLE));
    // A table of the program's own data must also appear, which shows the list is read from the
    // whole database.
    assertTrue(answer.body, answer.body.contains("PNSROOTREFERENCES"));
  }

  @Test
  public void failsOnAnUnknownDriverOrAWrongPassword() throws Exception {
    WebApp.Answer answer = WebApp.post("map.geobase.ManConnection.do", "driver", "org.nowhere.Driver", "url", url(),
        "user", "SA", "password", "");
    assertTrue(answer.body, answer.body.contains("Connection failed"));
    answer = WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", url(),
        "user", "SA", "password", "wrong");
    assertTrue(answer.body, answer.body.contains("Connection failed"));
  }

  /**
   * The port is found by binding port 0 and closing the socket straight away, then given to the
   * HSQLDB server. The database lives only in memory under the name gbremote.
   */
  @Test
  public void buildsTheUrlOfAServerFromItsHostPortAndDatabase() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    Server server = new Server();
    server.setSilent(true);
    server.setLogWriter(null);
    server.setAddress("127.0.0.1");
    server.setPort(port);
    server.setDatabaseName(0, "gbremote");
    server.setDatabasePath(0, "mem:gbremote");
    server.start();
    try {
      try (Connection c = DriverManager.getConnection("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/gbremote", "SA", "");
          Statement s = c.createStatement()) {
        // A table created here, over the network, is the one that the wizard's listing must show.
        s.execute("CREATE TABLE REMOTETOWNS (ID INT)");
      }
      // Called only to reset the session. No url field is posted below, so the address must be
      // built from serverName, port and instance.
      url();
      WebApp.Answer answer = WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "serverName", "127.0.0.1",
          "port", String.valueOf(port), "instance", "gbremote", "user", "SA", "password", "");
      assertTrue(answer.body, answer.body.contains("REMOTETOWNS"));
      assertTrue(answer.body, answer.body.contains("jdbc:hsqldb:hsql://127.0.0.1:" + port + "/gbremote"));
    } finally {
      server.stop();
    }
  }

  @Test
  public void theWizardSavesItsConnectionUnderANameAndGoesOnWithIt() throws Exception {
    try {
      Data.loginAdministrator();
      String url = url();
      // With toMiConnection the answer is a form that holds the URL for saving under a name.
      String page = WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", url, "user", "SA",
          "password", "", "toMiConnection", "yes").body;
      assertTrue(page, page.contains("name=\"url\" value=\"" + url + "\""));
      // With dbConnectionWizard the save goes back to the wizard, whose table list must now offer
      // the test table.
      page = Data.post("map.geobase.UpdateMIConnectionFile.do", "name", "gbwizard", "oldName", "gbwizard", "driver", "org.hsqldb.jdbcDriver",
          "url", url, "user", "SA", "password", "", "prestart", "1", "max", "5", "timeout", "0", "prefetch", "10", "dbConnectionWizard", "true");
      assertTrue(page, page.contains("<option>" + Data.TABLE + "</option>"));
    } finally {
      Data.logout();
    }
  }

  @Test
  public void anAdministratorNamesAConnectionThatTheWizardThenUses() throws Exception {
    String url = url();
    try {
      Data.login("gbuser", "KnownUser");
      String page = Data.post("map.geobase.UpdateMIConnectionFile.do", "name", "gbnamed", "oldName", "gbnamed",
          "driver", "org.hsqldb.jdbcDriver", "url", url, "user", "SA", "password", "", "prestart", "1", "max", "5", "timeout", "0", "prefetch", "10");
      // A user without administrator rights cannot save a named connection.
      assertTrue(page, page.contains("The operation failed."));
      Data.loginAdministrator();
      // Even for an administrator, a max that is not a number makes the save fail.
      page = Data.post("map.geobase.UpdateMIConnectionFile.do", "name", "gbnamed", "oldName", "gbnamed",
          "driver", "org.hsqldb.jdbcDriver", "url", url, "user", "SA", "password", "", "prestart", "1", "max", "many", "timeout", "0", "prefetch", "10");
      assertTrue(page, page.contains("The operation failed."));
      page = Data.post("map.geobase.UpdateMIConnectionFile.do", "name", "gbnamed", "oldName", "gbnamed",
          "driver", "org.hsqldb.jdbcDriver", "url", url, "user", "SA", "password", "", "prestart", "1", "max", "5", "timeout", "0", "prefetch", "10");
      assertTrue(page, page.contains("Connection saved: gbnamed"));
      // Each AutoConnection is started from a fresh wizard session.
      url();
      WebApp.Answer answer = WebApp.post("map.geobase.AutoConnection.do", "miConnectionKey", "nosuchname");
      assertTrue(answer.body, answer.body.contains("Connection failed"));
      url();
      answer = WebApp.post("map.geobase.AutoConnection.do", "miConnectionKey", "gbnamed");
      // A known name connects and redirects onward.
      assertEquals(answer.toString(), 302, answer.status);
      // the wizard goes on with the named connection: a table of the folder that reads through it
      WebApp.post("map.geobase.NewTable.do", "dbAccessType", "jdbcXY", "dbTableNameList", Data.TABLE,
          "query", "SELECT * FROM " + Data.TABLE, "newMapInfoFileName", "pooled");
      WebApp.post("map.geobase.TableProperties.do", "ids", "ID", "xcolumn", "X", "ycolumn", "Y");
      page = Data.post("map.geobase.CoordSys.do", "projectionTypes", "1, 104");
      assertTrue(page, page.contains("Table created: pooled.TAB"));
      String tab = new String(Files.readAllBytes(new File(Data.project(), "pooled.TAB").toPath()), StandardCharsets.ISO_8859_1);
      // The .TAB refers to the connection by name through the jdbc:mipool: form, not by the raw
      // HSQLDB URL.
      assertTrue(tab, tab.contains("\"\\KOREM\\JDBC\\URL\" = \"jdbc:mipool:gbnamed\""));
    } finally {
      Data.logout();
    }
  }
}
