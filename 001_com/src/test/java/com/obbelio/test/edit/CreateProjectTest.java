/*
 * Follows one project, "Harbours", through its whole life in a single test, each step relying on
 * the state the one before left. It is created from the author menu's form and owned by its
 * creator. It then gets a navigator of the chosen size, and duplicate or path-like names are
 * refused. Its owner changes its map properties while another author is refused, and finally the
 * owner deletes it with its files and rights. Files from an earlier run are removed first.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class CreateProjectTest {
  @Test
  public void createsAnEmptyProjectTheCreatorOwns() throws Exception {
    Project.map();
    // The files are removed before the directory, because File.delete removes only an empty
    // directory.
    File[] left = new File("target/kms-data/workspaces/Harbours").listFiles();
    for (int i = 0; left != null && i < left.length; i++) {
      left[i].delete();
    }
    new File("target/kms-data/workspaces/Harbours").delete();
    // the new project's form, from an author's menu: its Projects, then the project list's New project
    WebApp.addUser("mapper", "secret", "Author");
    WebApp.login("mapper", "secret");
    WebApp.Answer form = WebApp.get(WebApp.link(WebApp.menuPage("Projects"), "New project"));
    WebApp.Answer done = WebApp.submitAsShown(form, "map.edit.CreateProject.do", "projectName", "Harbours", "projectionTypes", "1, 0");
    assertTrue(done.body, done.body.contains("The project was created."));
    assertTrue(new File("target/kms-data/workspaces/Harbours/Harbours.wor").isFile());
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
        PreparedStatement st = c.prepareStatement("SELECT permission FROM pnsProjectsAcl WHERE workspaceKey = ? AND principal = ? ORDER BY permission")) {
      st.setString(1, "Harbours");
      st.setString(2, "mapper");
      ResultSet rs = st.executeQuery();
      StringBuilder permissions = new StringBuilder();
      while (rs.next()) {
        permissions.append(rs.getString(1)).append(' ');
      }
      // The creator gets three rights, listed sorted with a trailing space.
      assertEquals("download owner view ", permissions.toString());
    }
    WebApp.Answer nav = WebApp.get("map.navigator.wsnav.WSNav.do?workspaceKey=" + StringUtil.encode("Harbours") + "&size=medium");
    // The medium navigator is 700 wide.
    assertTrue(nav.body, nav.body.contains("data-width=\"700\""));

    // The same form, submitted again with the same name, hits the project created above.
    WebApp.Answer again = WebApp.submitAsShown(form, "map.edit.CreateProject.do", "projectName", "Harbours", "projectionTypes", "1, 0");
    assertTrue(again.body, again.body.contains("A project of that name already exists."));
    // A name holding a parent-directory step is refused instead of creating a project outside the
    // workspaces directory.
    WebApp.Answer outside = WebApp.submitAsShown(form, "map.edit.CreateProject.do", "projectName", "../Harbours2", "projectionTypes", "1, 0");
    assertTrue(outside.body, outside.body.contains("The name of the project is not valid."));

    // its owner sets its map's properties; a change of units rewrites its workspace file
    String to = Project.location("servlet/Edit/UpdateMapProperties/" + StringUtil.encode("Harbours") + "?legendType=standard"
        + "&imageFormat=image/gif&newResolution=72&tf_lg=800&tf_ht=500&dimensionsType=1&distanceUnit=mi&xyUnit=degree");
    // The owner is sent back to the map properties page with error=ok and the encoded key.
    assertTrue(to, to.endsWith("/ui/base/edit/design/MapPropertiesService.jsp?error=ok&workspaceKey=" + StringUtil.encode("Harbours")));
    String wor = new String(java.nio.file.Files.readAllBytes(new File("target/kms-data/workspaces/Harbours/Harbours.wor").toPath()),
        "UTF-8");
    // distanceUnit=mi in the request becomes the line Distance Units "mi" in the workspace file.
    assertTrue(wor, wor.contains("Distance Units \"mi\""));
    WebApp.Answer shown = WebApp.get("map.edit.ViewWor.do?workspaceKey=" + StringUtil.encode("Harbours"));
    // ViewWor shows the workspace file's text inside a pre element.
    assertTrue(shown.body, shown.body.contains("<div id=\"wor\"><pre>!Workspace\n") && shown.body.contains("Distance Units \"mi\""));

    // another author's map properties, its map's listeners among them, are refused and change nothing
    WebApp.addUser("harbourguest", "secret", "Author");
    WebApp.login("harbourguest", "secret");
    to = Project.location("servlet/Edit/UpdateMapProperties/" + StringUtil.encode("Harbours")
        + "?mapEventListeners=com.obbelio.map.server.BoundsLimiterListener");
    // The other author is not an owner, so the change is refused.
    assertTrue(to, to.contains("error=fail"));
    try (Connection c = WebApp.database(); PreparedStatement st = c.prepareStatement(
        "SELECT COUNT(*) FROM pnsProjectsProperties WHERE workspaceKey = ? AND propertyValue = ?")) {
      st.setString(1, "Harbours");
      st.setString(2, "com.obbelio.map.server.BoundsLimiterListener");
      ResultSet rs = st.executeQuery();
      rs.next();
      // No property row anywhere in the project holds the listener's class name.
      assertEquals(0, rs.getInt(1));
    }
    // Logging back in as the creator makes the deletion below run as the owner.
    WebApp.login("mapper", "secret");

    // its owner deletes it, files and rights
    to = Project.location("servlet/Edit/DeleteWorkspace?params=" + StringUtil.encode("Harbours"));
    // After deleting, the owner is sent back to the project list with error=ok.
    assertTrue(to, to.endsWith("/kms/ui/base/pub/projects/projectList.do?error=ok"));
    assertTrue(!new File("target/kms-data/workspaces/Harbours").exists());
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
        PreparedStatement st = c.prepareStatement("SELECT COUNT(*) FROM pnsProjectsAcl WHERE workspaceKey = ?")) {
      st.setString(1, "Harbours");
      ResultSet rs = st.executeQuery();
      rs.next();
      // Deletion removes every rights row for the project, not just the creator's.
      assertEquals(0, rs.getInt(1));
    }
  }
}
