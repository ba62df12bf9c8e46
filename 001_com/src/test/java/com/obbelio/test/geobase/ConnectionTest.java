package com.obbelio.test.geobase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import org.junit.Test;

/** Managing a database connection (map.geobase.ManConnection): connect and list the tables. */
public class ConnectionTest {
  /** The table wizard's start in a folder of the geobase, in a session with a language. */
  static String url() throws Exception {
    Data.project();
    WebApp.get("servlet/server.Pub/ChangeLang?preferredLocale=en");
    WebApp.Answer answer = WebApp.get("map.geobase.RemoveSessionProperties.do?attributeName=dBconnectionProperties&noBack=true"
        + "&root=Projects+Files&folder=" + Data.PROJECT);
    assertEquals(answer.toString(), 302, answer.status);
    return "jdbc:hsqldb:file:" + System.getProperty("kms.db") + ";hsqldb.lock_file=false";
  }

  @Test
  public void connectsAndListsTheTablesOfTheDatabase() throws Exception {
    WebApp.Answer answer = WebApp.post("map.geobase.ManConnection.do", "driver", "org.hsqldb.jdbcDriver", "url", url(),
        "user", "SA", "password", "");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(answer.body, answer.body.contains(Data.TABLE));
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
}
