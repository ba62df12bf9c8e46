/*
 * Walks the import wizard's steps as a DataPublisher. It uploads a CSV as a multipart form with a
 * Referer, parses it with chosen delimiters, submits the column types, names the table in the file
 * dialog "dataFileDialog", then saves it. Each step is checked through its redirect's Location or
 * the page it points to. The server session holds the uploaded file between requests, so steps
 * must run in order under one login. The saved table is read back over JDBC at the URL its
 * metadata page shows.
 */
package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * Importing a data file as a table (servlet/db.imprt./UploadFile, ./ParseFieldAndTypeData,
 * ./DataFormSubmit, then ui/base/pub/db/importData/SaveAs.do): the file's rows become a table of
 * its own database, described by a .TAB in the session's folder of the geobase.
 */
public class ImportTest {
  @After
  public void logout() throws Exception {
    Data.logout();
  }

  /** Sends a data file as the upload page does: a multipart form with the page as referer. */
  private static String upload(String name, String text) throws Exception {
    // The Referer is the publish page, and a 302 answer marks the upload as accepted.
    return upload("servlet/db.imprt./UploadFile", name, text, WebApp.url("ui/base/db/importData/PublishDataService.jsp"), 302);
  }

  /** The same, to the address given (relative to the context): the Location it answers. */
  static String upload(String action, String name, String text, String referer, int status) throws Exception {
    // The status is asserted so that callers can also expect a refusal, e.g. 403 when no Referer
    // is sent.
    WebApp.Answer answer = WebApp.upload(action, referer, "file", name, "text/csv", text.getBytes(StandardCharsets.UTF_8), "significantName", name,
        "dEncoding", "UTF-8");
    assertEquals(answer.toString(), status, answer.status);
    return answer.location;
  }

  @Test
  public void importsACsvFileAsATable() throws Exception {
    Data.login("gbpublisher", "DataPublisher");
    String page = WebApp.get("servlet/db.imprt./UploadForm").body;
    assertTrue(page, page.contains("/servlet/db.imprt./UploadFile\">"));
    // South's last value is empty: its Y is stored empty, not North's
    String location = upload("towns.csv", "NAME,X,Y\nNorth,10.5,20\nSouth,12,\n");
    assertTrue(location, location.contains("db.imprt./Redirect?fileName=towns.csv"));
    page = WebApp.get(WebApp.path(location)).body;
    assertTrue(page, page.contains("name=\"dField\" value=\",\""));
    // fileName must match the uploaded name. noStringDelimiter turns off quoting, and the comma is
    // the field delimiter.
    location = Data.location("servlet/db.imprt./ParseFieldAndTypeData?fileName=towns.csv&dString=noStringDelimiter&dField=,"
        + "&dDecimal=.&significantName=towns.csv&fileEncoding=UTF-8");
    assertTrue(location, location.contains("DataFileFieldList.jsp"));
    page = WebApp.get(WebApp.path(location)).body;
    // Columns are numbered from 0, so X, the second, is fieldType1.
    assertTrue(page, page.contains("<td>X</td><td><select name=\"fieldType1\">"));
    // Types are given in column order: NAME as text, X and Y as doubles.
    location = Data.location("servlet/db.imprt./DataFormSubmit?fieldType0=STRING&fieldType1=DOUBLE&fieldType2=DOUBLE");
    assertTrue(location, location.contains("SaveAs.jspf"));
    // the table's name, in the file dialog of the save step
    page = WebApp.get(WebApp.path(location)).body;
    assertTrue(page, page.contains("name=\"nodes\" value=\"towns\""));
    location = WebApp.post("servlets.ui.fd.struts.Accept.do", "handlerId", "dataFileDialog", "nodes", "t").location;
    assertTrue("a one-character name is taken: " + location, location.contains("/ui/fd/Exit.jsp?"));
    // A second Accept under the same handlerId replaces the first name, so the table is saved as
    // towns and found below as towns.TAB.
    location = WebApp.post("servlets.ui.fd.struts.Accept.do", "handlerId", "dataFileDialog", "nodes", "towns").location;
    page = WebApp.get(WebApp.path(location)).body;
    assertTrue(page, page.contains("/ui/base/pub/db/importData/SaveAs.do\""));
    location = Data.location("ui/base/pub/db/importData/SaveAs.do");
    assertTrue(location, location.contains("UploadProcessResume.jsp") && !location.contains("errorMessage"));
    page = WebApp.get(WebApp.path(location)).body;
    assertTrue(page, page.contains("Table saved: "));

    WebApp.Answer answer = JoinDataTest.metadata("towns.TAB");
    // Backslashes are doubled for both Java and the regex, so the pattern matches the literal
    // \KOREM\JDBC\URL cell and captures the URL beside it.
    Matcher url = Pattern.compile("<td>\\\\KOREM\\\\JDBC\\\\URL</td><td>([^<]*)</td>").matcher(answer.body);
    assertTrue(answer.body, url.find());
    try (Connection db = DriverManager.getConnection(url.group(1), "SA", "");
        ResultSet rs = db.createStatement().executeQuery("SELECT NAME, X, Y FROM data ORDER BY NAME")) {
      assertTrue(rs.next());
      assertEquals("North", rs.getString(1));
      assertEquals(10.5, rs.getDouble(2), 0);
      assertTrue(rs.next());
      assertEquals("South", rs.getString(1));
      // The empty Y of South is read back as SQL null.
      assertEquals(null, rs.getObject(3));
    }
  }

  @Test
  public void aQuotedValueKeepsTheFieldDelimiterItHolds() throws Exception {
    Data.login("gbpublisher", "DataPublisher");
    upload("quoted.csv", "NAME,X\n\"North, upper\",10.5\n");
    // dString=%22 makes the double quote the string delimiter, so "North, upper" stays one value
    // and the row keeps two columns.
    String location = Data.location("servlet/db.imprt./ParseFieldAndTypeData?fileName=quoted.csv&dString=%22&dField=,"
        + "&dDecimal=.&significantName=quoted.csv&fileEncoding=UTF-8");
    assertTrue(location, location.contains("DataFileFieldList.jsp"));
    location = Data.location("servlet/db.imprt./DataFormSubmit?fieldType0=STRING&fieldType1=DOUBLE");
    assertTrue(location, location.contains("SaveAs.jspf") && !location.contains("errorMessage"));
  }

  @Test
  public void aHeaderWithAnEmptyNameKeepsTheColumnsOfTheData() throws Exception {
    Data.login("gbpublisher", "DataPublisher");
    upload("gap.csv", "NAME;;X\nNorth;a;10.5\n");
    // The header "NAME;;X" has an empty middle name; %3B sends ';' as the field delimiter.
    String location = Data.location("servlet/db.imprt./ParseFieldAndTypeData?fileName=gap.csv&dString=noStringDelimiter&dField=%3B"
        + "&dDecimal=.&significantName=gap.csv&fileEncoding=UTF-8");
    assertTrue(location, location.contains("DataFileFieldList.jsp"));
    String page = WebApp.get(WebApp.path(location)).body;
    // X stays the third column, fieldType2, with DOUBLE preselected from its value 10.5.
    assertTrue(page, page.contains("<td>X</td><td><select name=\"fieldType2\"><option value=\"STRING\">text</option>\n<option value=\"INTEGER\">integer</option><option value=\"DOUBLE\" selected>"));
  }

  @Test
  public void refusesAnUploadFromNoPageAndValuesNotOfTheirColumnsType() throws Exception {
    Data.login("gbpublisher", "DataPublisher");
    // With no Referer the upload is refused with 403.
    upload("servlet/db.imprt./UploadFile", "towns.csv", "NAME,X\nNorth,10\n", null, 403);
    upload("towns.csv", "NAME,X\nNorth,10.5\n");
    Data.location("servlet/db.imprt./ParseFieldAndTypeData?fileName=towns.csv&dString=noStringDelimiter&dField=,"
        + "&dDecimal=.&significantName=towns.csv&fileEncoding=UTF-8");
    // Declaring X as INTEGER while it holds 10.5 sends the wizard back to the field list with an
    // errorMessage.
    String location = Data.location("servlet/db.imprt./DataFormSubmit?fieldType0=STRING&fieldType1=INTEGER");
    assertTrue(location, location.contains("DataFileFieldList.jsp") && location.contains("errorMessage="));
  }
}
