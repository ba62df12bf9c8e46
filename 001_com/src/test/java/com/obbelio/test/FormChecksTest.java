/*
 * Checks, through the embedded web app, that bad input posted on a form is refused on that same
 * page with its message. The class setup prepares the project titled Checked cities, gives checker
 * an owner row for it and adds that user. Each test then logs in afresh, reaches a page by
 * following link texts, posts through WebApp.submit and asserts on the answer's body; all tests
 * share that project and the one database.
 */
package com.obbelio.test;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Test;

/** The forms' own checks: a mistake posted from its page is refused there, with the refusal's text. */
public class FormChecksTest {
  @BeforeClass
  public static void project() throws Exception {
    com.obbelio.test.nav.Project.keyFor("checked", "checker", "title", "Checked cities",
        "tool.com.obbelio.map.tools.session.SessionInfoMapToolInfo.use", "true",
        "tool.com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo.use", "true");
    try (Connection db = WebApp.database()) {
      // Opening the database starts the web app first, so its tables exist; with no column list
      // the three values fill the row in the table's column order.
      WebApp.update(db, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "checked", "checker", "owner");
    }
    WebApp.addUser("checker", "secret", "Author");
  }

  @Test
  public void aSessionWithoutANameAndAnAccessChangedByWhoNoLongerOwnsTheSessionAreRefused() throws Exception {
    WebApp.login("checker", "secret");
    WebApp.Answer tool = WebApp.get(WebApp.link(WebApp.navigator("Checked cities"), "Sessions"));
    // One space rather than an empty name; the refused page must still hold the form's action so
    // the user can correct it there.
    WebApp.Answer refused = WebApp.submit(tool, "map.session.ui.SaveSessionInfo.do", "name", " ", "description", "");
    assertTrue(refused.body, refused.body.contains("Give the session a name.") && refused.body.contains("SaveSessionInfo.do"));
    // This retry's answer is not checked: it only has to save the session named Checked that the
    // access steps below use.
    WebApp.submit(refused, "map.session.ui.SaveSessionInfo.do", "name", "Checked", "description", "");
    // the session's access, from the project's page of the project list
    WebApp.Answer sessions = WebApp.project(">Checked cities | ", "Project", "Sessions");
    WebApp.Answer access = WebApp.get(WebApp.link(sessions, "Access"));
    access = WebApp.get(WebApp.path(WebApp.submit(access, "map.session.ui.AddAccess.do", "principals", "eve", "permissions", "owner").location));
    // the owner (the first row) leaves the ownership to eve, then may no longer change her rights
    access = WebApp.get(WebApp.path(WebApp.submit(access, "map.session.ui.ModifyAccess.do", "permissions", "view").location));
    assertTrue(access.body, access.body.contains("<tr><td>checker</td><td>view</td>"));
    // Cutting the page at eve's row makes submit pick that row's form; checker, now only a viewer,
    // is refused and eve stays owner.
    refused = WebApp.submit(WebApp.from(access, "<tr><td>eve</td>"), "map.session.ui.ModifyAccess.do", "permissions", "view");
    assertTrue(refused.body, refused.body.contains("Only an owner of the session may change its access.")
        && refused.body.contains("<tr><td>eve</td><td>owner</td>"));
  }

  @Test
  public void aLayersZoomRangeThatIsNoNumberIsRefused() throws Exception {
    WebApp.login("checker", "secret");
    WebApp.Answer layers = WebApp.get(WebApp.link(WebApp.navigator("Checked cities"), "Layers"));
    // One post carries an empty minimum and a non-numeric maximum, so both messages must show
    // together, and points <input shows the form came back.
    WebApp.Answer refused = WebApp.submit(layers, "map.tools.layers.UpdateLayerOptions.do", "transparency", "0",
        "displayZoomLayering", "true", "displayZoomMin", "", "displayZoomMax", "far", "targetPage", "goSubmit");
    assertTrue(refused.body, refused.body.contains("Give both ends of the zoom range.")
        && refused.body.contains("The ends of the zoom range must be numbers, 0 or more.") && refused.body.contains("points <input"));
  }

  @Test
  public void aGeocodingServerWhoseOffsetIsNoNumberAndWhoseAddressDoesNotAnswerIsRefused() throws Exception {
    WebApp.login("admin", "admin");
    WebApp.Answer list = WebApp.menuPage("Geocoding");
    WebApp.Answer form = WebApp.get(WebApp.link(list, "New server"));
    int port;
    // a port of this machine where nothing listens
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    WebApp.Answer refused = WebApp.submit(form, "map.server.geocoder.struts.UpdateServer.do", "serverName", "Nowhere",
        "serverURL", "http://127.0.0.1:" + port + "/", "maxCandidate", "ALL", "roadOffset", "0", "cornerOffset", "near");
    assertTrue(refused.body, refused.body.contains("The corner offset must be a number.")
        && refused.body.contains("The server does not answer at this address.") && refused.body.contains("http://127.0.0.1:" + port + "/"));
  }
}
