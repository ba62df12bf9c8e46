/*
 * Checks administration jobs in two ways: through HTTP requests made with WebApp, and through rows
 * read or written directly in the server's HSQLDB file database. db() opens that database and is
 * shared with the other admin tests. operations() reads the current month's operations log under
 * the configured filesHome folder. Most tests seed rows or log files first, then request a page
 * and compare its text with the whitespace stripped, so a row of table cells can be matched as one
 * string. Tests that log in log out in a finally block, so the shared session does not carry over.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The jobs of the administration, hit log and mobile pages, through HTTP. */
public class AdminJobsTest {

  /**
   * WebApp.url's result is dropped; the call runs only for its effect before the JDBC connection
   * opens. The database path comes from the kms.db system property, with user SA and an empty
   * password. Callers close the connection with try-with-resources.
   */
  static Connection db() throws Exception {
    WebApp.url("");
    return DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
  }

  @Test
  public void geocodingServerIsMadeFromItsDefaultSettingsSavedAndDeleted() throws Exception {
    WebApp.login("admin", "admin");
    try {
      // the menu's Geocoding page, its New server link and the server's form
      WebApp.Answer form = WebApp.get(WebApp.link(WebApp.menuPage("Geocoding"), "New server"));
      assertEquals(form.toString(), 200, form.status);
      // The new server's form is pre-filled with the URL of geocoder/addresses.txt on the test
      // server.
      assertTrue(form.body, form.body.contains(WebApp.url("geocoder/addresses.txt")));

      // submitAsShown sends the form's fields with their shown values, with serverName overridden.
      WebApp.Answer saved = WebApp.submitAsShown(form, "map.server.geocoder.struts.UpdateServer.do", "serverName", "City list");
      assertEquals(saved.toString(), 200, saved.status);
      int id;
      // The table is read without a WHERE clause, so the first row is taken as the server just
      // saved.
      try (Connection db = db(); Statement st = db.createStatement();
          ResultSet rs = st.executeQuery("SELECT id, capabilities FROM pnsGeocoderServer")) {
        assertTrue(rs.next());
        id = rs.getInt(1);
        assertTrue(rs.getString(2), rs.getString(2).contains("<serverName>City list</serverName>"));
      }
      WebApp.Answer list = WebApp.menuPage("Geocoding");
      WebApp.Answer again = WebApp.get(WebApp.link(list, "City list"));
      assertTrue(again.body, again.body.contains("City list"));
      // Saving a server writes an "Insert New Geocoder Server" entry to this month's operations
      // log.
      assertTrue(operations(), operations().contains("<Desc>Insert New Geocoder Server</Desc>"));

      // The Delete link is the one that follows ">City list</a>" in the list, so it belongs to
      // that server's row.
      String delete = WebApp.link(list, ">City list</a>", "Delete");
      assertTrue(WebApp.get(delete).body.contains("is deleted."));
      try (Connection db = db(); PreparedStatement st = db.prepareStatement("SELECT * FROM pnsGeocoderServer WHERE id = ?")) {
        st.setInt(1, id);
        assertFalse(st.executeQuery().next());
      }
      // the list's Delete link followed again, the server gone
      assertTrue(WebApp.get(delete).body.contains("could not be deleted."));
    } finally {
      WebApp.logout();
    }
  }

  /** The operations log of the month in progress. */
  public static String operations() throws Exception {
    // The file name carries the year and month of today's date, as operations.yyyy-MM.log. The
    // file is read as UTF-8, and a missing file makes readAllBytes throw.
    return new String(Files.readAllBytes(new File(filesHome(), "WEB-INF/logs/operations."
        + new SimpleDateFormat("yyyy-MM").format(new Date()) + ".log").toPath()), "UTF-8");
  }

  private static String filesHome() {
    // Resolved from the "config" bundle on the classpath; a missing key makes getString throw.
    return ResourceBundle.getBundle("config").getString("filesHome");
  }

  @Test
  public void operationsReportCountsTheSessionsAndHotlinksOfEachUserInAMonth() throws Exception {
    File logs = new File(filesHome(), "WEB-INF/logs");
    logs.mkdirs();
    // Five lines are written. ann has two OpenSession lines and one ViewHotlink, and bob has one
    // CreateGroup and one OpenSession. The Project tag on ann's first line does not change its
    // count.
    Files.write(new File(logs, "operations.2026-11.log").toPath(), ("<Desc>OpenSession</Desc><Caller>ann</Caller><Project>lakes</Project>\n"
        + "<Desc>OpenSession</Desc><Caller>ann</Caller>\n<Desc>ViewHotlink</Desc><Caller>ann</Caller>\n"
        + "<Desc>CreateGroup</Desc><Caller>bob</Caller>\n<Desc>OpenSession</Desc><Caller>bob</Caller>\n").getBytes("UTF-8"));
    // No login is made for this report.
    String report = WebApp.get("map.log.ParseLog.do?year=2026&month=11").body.replaceAll("\\s", "");
    // The row reads ann, 2 sessions, 1 hotlink, 0; bob's CreateGroup appears in none of the three
    // counted columns.
    assertTrue(report, report.contains("<td>ann</td><td>2</td><td>1</td><td>0</td>"));
    assertTrue(report, report.contains("<td>bob</td><td>1</td><td>0</td><td>0</td>"));
    // A month with no log file gives a message instead of a table.
    assertTrue(WebApp.get("map.log.ParseLog.do?year=2026&month=10").body.contains("No operations log for 2026-10."));
  }

  @Test
  public void operationsOfTheMonthInProgressAreReportedFromTheStatistics() throws Exception {
    WebApp.login("admin", "admin");
    try {
      String statistics = WebApp.link(WebApp.get("menu.struts.Menu.do"), "Statistics");
      WebApp.Answer stats = WebApp.get(statistics);
      // the Operations link, relative to the statistics page, then the report's form
      WebApp.Answer form = WebApp.get(WebApp.link(stats, "Operations"));
      // "yyyy MM" split on the space gives the year and the zero-padded month as two fields.
      String[] month = new SimpleDateFormat("yyyy MM").format(new Date()).split(" ");
      String report = WebApp.submit(form, "map.log.ParseLog.do", "year", month[0], "month", month[1]).body.replaceAll("\\s", "");
      // The regex needs a session count of 1 or more with no leading zero, which the admin login
      // itself supplies.
      assertTrue("the login is a session of admin: " + report, report.matches(".*<td>admin</td><td>[1-9][0-9]*</td>.*"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void navigationHitsAreCountedByGroupMonthAndProject() throws Exception {
    try (Connection db = db()) {
      String hit = "INSERT INTO pnsNavHits VALUES (?, ?, ?, ?, ?, ?)";
      // Three hits in the same month and project. ann's hit has a last value of 1 and bob's two
      // hits have 0, and the expected row counts them as 3 in all, then 1 and 2.
      WebApp.update(db, hit, java.sql.Timestamp.valueOf("2026-03-05 10:00:00"), "lakes", "staff", "ann", null, 1);
      WebApp.update(db, hit, java.sql.Timestamp.valueOf("2026-03-20 10:00:00"), "lakes", "staff", "bob", null, 0);
      WebApp.update(db, hit, java.sql.Timestamp.valueOf("2026-03-21 10:00:00"), "lakes", "staff", "bob", null, 0);
    }
    WebApp.Answer report = WebApp.get("ui/base/pub/admin/NavHitLog.do?group=2");
    assertEquals(report.toString(), 200, report.status);
    assertTrue(report.body, report.body.replaceAll("\\s", "")
        .contains("<td>staff</td><td>2026</td><td>03</td><td>lakes</td><td>3</td><td>1</td><td>2</td>"));
  }

  @Test
  public void mobileHomeKeepsTheFilterThatTheProjectListUses() throws Exception {
    try (Connection db = db()) {
      // Two projects readable by anonymous. substring(7) drops the seven characters of "mobile/",
      // giving the titles "Map of rivers" and "Map of roads".
      for (String key : new String[] {"mobile/rivers", "mobile/roads"}) {
        WebApp.update(db, "INSERT INTO pnsProjects VALUES (?)", key);
        WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", key, "anonymous", "view");
        WebApp.update(db, "INSERT INTO pnsProjectsProperties VALUES (?, ?, ?)", key, "title", "Map of " + key.substring(7));
      }
    }
    // The POST stores a title filter on the keyword "river". The list page requested next uses it
    // and shows rivers but not roads.
    WebApp.Answer home = WebApp.post("ui/base/pub/mobile/home.do", "filter", "title", "order", "asc", "keyword", "river");
    assertEquals(home.toString(), 200, home.status);
    assertTrue(home.body, home.body.contains("mobile.ProjectList.do"));

    WebApp.Answer list = WebApp.get("mobile.ProjectList.do?projectListNumber=10&page=0");
    assertEquals(list.toString(), 200, list.status);
    assertTrue(list.body, list.body.contains("Map of rivers"));
    assertTrue(list.body, !list.body.contains("Map of roads"));
    // a page that ends with the last project links no next page
    int shown = list.body.split("<li>").length - 1;
    list = WebApp.get("mobile.ProjectList.do?projectListNumber=" + shown + "&page=0");
    assertTrue(list.body, list.body.contains("Map of rivers") && !list.body.contains(">Next</a>"));
  }

  @Test
  public void menuListsTheProjectsAndTheGeobaseRootsOfAnAnonymousVisitor() throws Exception {
    try (Connection db = db()) {
      // The absolute path of a folder under target serves as the root's key in both tables.
      String root = new File("target/menu-root").getAbsolutePath();
      WebApp.update(db, "INSERT INTO pnsRootReferences VALUES (?, ?)", root, "Lakes geobase");
      WebApp.update(db, "INSERT INTO pnsSharedTablesAcl VALUES (?, ?, ?)", root, "anonymous", "use");
    }
    WebApp.Answer menu = WebApp.get("menu.struts.Menu.do");
    assertEquals(menu.toString(), 200, menu.status);
    assertTrue(menu.body, menu.body.contains(">Projects</a>"));
    // The root name appears URL-encoded in the link, its space as "+", and the HTML-escaped &amp;
    // separates the parameters.
    assertTrue(menu.body, menu.body.contains("ShowFolderService.jsp?root=Lakes+geobase&amp;folder=\">Lakes geobase</a>"));
    // An anonymous visitor's menu has no System entry.
    assertFalse(menu.body, menu.body.contains(">System</a>"));
  }

  @Test
  public void logsDisplayCountsTheExceptionsOfALogFile() throws Exception {
    File logs = new File(filesHome(), "WEB-INF/logs");
    logs.mkdirs();
    File log = new File(logs, "server.log");
    // Four lines: a plain line, an SQLException, a NullPointerException and its stack line. The
    // page reports "4  lines." with two spaces.
    Files.write(log.toPath(), "start\njava.sql.SQLException: gone\njava.lang.NullPointerException\n\tat x\n".getBytes("UTF-8"));
    WebApp.Answer shown = WebApp.get("servlet/com.obbelio.servlets.LogsDisplayerServlet?filePath="
        + URLEncoder.encode(log.getPath(), "UTF-8"));
    assertEquals(shown.toString(), 200, shown.status);
    assertTrue(shown.body, shown.body.contains("4  lines."));
    assertTrue(shown.body, shown.body.contains("1 - java.sql.SQLException"));
    assertTrue(shown.body, shown.body.contains("1 - java.lang.NullPointerException"));
    // RuntimeException is listed even with a count of 0, so the report names the exception types
    // it looks for whether or not they occur.
    assertTrue(shown.body, shown.body.contains("0 - java.lang.RuntimeException"));
    // a file outside the logs folder is not shown
    File other = File.createTempFile("server", ".log");
    other.deleteOnExit();
    // The copy has the same content, so only its folder differs from the log that was shown.
    Files.copy(log.toPath(), other.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    shown = WebApp.get("servlet/com.obbelio.servlets.LogsDisplayerServlet?filePath=" + URLEncoder.encode(other.getPath(), "UTF-8"));
    assertTrue(shown.body, shown.body.contains("not found") && !shown.body.contains("lines."));
  }
}
