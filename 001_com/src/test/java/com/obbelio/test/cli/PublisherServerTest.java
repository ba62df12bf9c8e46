/*
 * Sends plain GET requests to the paths the publisher applets use, with no login, and checks the
 * short text answers. Four checks are covered: a projection support check, a base map check for a
 * prepared project, ODBC connection checks, and a command under the app/ path. The base map test
 * first writes a workspace, its table file and two property rows directly, so the server's answer
 * depends on that data.
 */
package com.obbelio.test.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/** What the publisher applets ask the server, at the addresses they build. */
public class PublisherServerTest {

  @Test
  public void projectionCheckAnswersAtTheAppletsPath() throws Exception {
    // A supported projection is answered with status 200 and an empty body. An unsupported one is
    // answered with a message key instead.
    WebApp.Answer known = WebApp.get("verifyUnsupportedProjections.do?worCoords=Earth%20Projection%201,%20104");
    assertEquals(known.toString(), 200, known.status);
    assertEquals("", known.body);
    assertEquals("verifyUnsupportedProjection.message",
        WebApp.get("verifyUnsupportedProjections.do?worCoords=Nowhere%20Projection").body);
  }

  @Test
  public void baseMapCheckNamesTheProjectsBackground() throws Exception {
    WebApp.url("");
    // The project's directory gets a one-map workspace file and a one-column native table it
    // opens.
    File dir = new File("target/kms-data/workspaces/clibasemap");
    dir.mkdirs();
    Files.write(new File(dir, "clibasemap.wor").toPath(), ("!Workspace\r\n!Version 650\r\n!Charset WindowsLatin1\r\n"
        + "Open Table \"towns.TAB\" As towns Interactive\r\nMap From towns\r\n  Position (0.05,0.05) Units \"in\"\r\n"
        + "  Width 6 Units \"in\" Height 4 Units \"in\"\r\nSet Map\r\n  CoordSys Earth Projection 1, 104\r\n  Center (10,20)\r\n"
        + "  Zoom 400 Units \"km\"\r\n").getBytes(StandardCharsets.ISO_8859_1));
    Files.write(new File(dir, "towns.TAB").toPath(), ("!table\r\n!version 300\r\n!charset WindowsLatin1\r\n\r\nDefinition Table\r\n"
        + "  Type NATIVE Charset \"WindowsLatin1\"\r\n  Fields 1\r\n    NAME Char (20) ;\r\n").getBytes(StandardCharsets.ISO_8859_1));
    String key = "636c69626173656d6170";
    // hsqldb.lock_file=false lets this connection open the file database the server also uses,
    // whose path comes from the kms.db system property.
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false", "SA", "")) {
      // These two rows turn on the OSM mapnik layer for the project, which is what the expected
      // "osmTypeExists" answer reflects.
      WebApp.update(c, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?), (?, ?, ?)", "clibasemap", "display.layer.osm.active", "true",
          "clibasemap", "display.layer.osm.mapnik", "true");
    }
    WebApp.Answer answer = WebApp.get("verifyBaseMap.do?workspaceKey=" + key);
    assertEquals(answer.toString(), 200, answer.status);
    assertEquals("osmTypeExists", answer.body);
  }

  @Test
  public void connectionChecksAnswerAtTheAppletsPaths() throws Exception {
    // %3D is the URL-encoded "=", so the connection string is DSN=nowhere, a data source that does
    // not exist.
    String query = "?connectionString=DSN%3Dnowhere&query=SELECT%20*%20FROM%20T";
    assertEquals("verifyOdbc.connection_doesnt_exist", WebApp.get("validateODBC.do" + query).body);
    // The PostgreSQL path answers an unknown DSN with the same message key as the plain ODBC path.
    assertEquals("verifyOdbc.connection_doesnt_exist", WebApp.get("validatePostgresODBC.do" + query).body);
  }

  @Test
  public void simplePublisherCommandsAnswerUnderApp() throws Exception {
    WebApp.Answer answer = WebApp.get("app/publisher.server./Ping");
    assertEquals(answer.toString(), 200, answer.status);
    // The body is checked for success=true rather than compared whole.
    assertTrue(answer.body, answer.body.contains("success=true"));
  }
}
