/*
 * Checks that LocateServlet answers with the first rule in a profile that can place the request. A
 * profile written before the tests first tries a postal-code lookup in the test database, then
 * falls back to a fixed point. Each test reads the winning rule's name and coordinates out of the
 * answer body, and the last test also covers the shipped demo profile and an unknown profile.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;

/** Locating through LocateServlet with a profile whose rules are tried in order. */
public class LocateTest {

  @BeforeClass
  public static void profile() throws Exception {
    try (java.sql.Connection db = WebApp.database()) {
      // The row that the postalCode rule's query finds, with x then y in the order its SELECT asks
      // for them. It is stored upper-case and without spaces.
      WebApp.update(db, "INSERT INTO locatePostalCodes VALUES (?, ?, ?)", "G1K7P4", -71.2082, 46.8123);
    }
    // The JDBC url reuses the kms.db system property, so the rule queries the same HSQLDB file the
    // row was just written to.
    String profile = "<LocatorProfile><Accept>text/xml</Accept><Default>text/xml</Default><LocateRules>"
        + "<Rule name=\"postalCode\" class=\"com.obbelio.locate.LocateByPostalCodeRule\">"
        + "<Normalizer class=\"com.obbelio.locate.PostalCodesNormalizer\" mandatory=\"true\"/>"
        + "<JDBC url=\"jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false\""
        + " driver=\"org.hsqldb.jdbc.JDBCDriver\" user=\"SA\" password=\"\"/>"
        + "<Param name=\"query\" value=\"SELECT x, y FROM locatePostalCodes WHERE code = ?\"/>"
        + "<Param name=\"preferredZoom\" value=\"2 km\"/></Rule>"
        + "<Rule name=\"fallback\" class=\"com.obbelio.locate.DefaultRule\">"
        + "<Param name=\"location\" value=\"-71.2,46.8\"/><Param name=\"preferredZoom\" value=\"20 km\"/></Rule>"
        + "</LocateRules></LocatorProfile>";
    // Written under the test classes folder as profile-admintest.xml; the tests ask for it as
    // profile=admintest.
    Files.write(new File("target/test-classes/profile-admintest.xml").toPath(), profile.getBytes("UTF-8"));
  }

  @Test
  public void aKnownPostalCodeIsLocatedWhateverItsSpacesAndCase() throws Exception {
    // The code decodes to "g1k 7p4", so a match shows that the mandatory normalizer turned it into
    // the stored G1K7P4.
    WebApp.Answer found = WebApp.get("servlet/com.obbelio.locate.LocateServlet?profile=admintest&code=g1k%207p4");
    assertEquals(found.toString(), 200, found.status);
    assertTrue(found.body, found.body.contains("postalCode") && found.body.contains("-71.2082") && found.body.contains("46.8123"));
  }

  @Test
  public void theNextRuleAnswersWhenTheCodeIsUnknownOrMissing() throws Exception {
    WebApp.Answer unknown = WebApp.get("servlet/com.obbelio.locate.LocateServlet?profile=admintest&code=A1A1A1");
    // "-71.2" alone would also match -71.2082, so it is the rule name that shows the fallback
    // answered.
    assertTrue(unknown.body, unknown.body.contains("fallback") && unknown.body.contains("-71.2"));
    // With no code at all, the postal rule has nothing to look up and the fallback must answer.
    WebApp.Answer missing = WebApp.get("servlet/com.obbelio.locate.LocateServlet?profile=admintest&format=text/xml");
    assertTrue(missing.body, missing.body.contains("fallback"));
  }

  @Test
  public void theShippedProfileAnswersAndAnUnknownProfileIsNamedInTheAnswer() throws Exception {
    // The demo profile is not written here, so this checks the one that comes with the web app.
    WebApp.Answer demo = WebApp.get("servlet/com.obbelio.locate.LocateServlet?profile=demo&code=H3A1G5");
    assertTrue(demo.body, demo.status == 200 && demo.body.contains("<LocationSet"));
    WebApp.Answer answer = WebApp.get("servlet/com.obbelio.locate.LocateServlet?profile=none");
    // The text is matched exactly as the servlet writes it, wording included.
    assertTrue(answer.body, answer.body.startsWith("profile \"none\" no found"));
  }
}
