/*
 * Checks rights and property changes made through servlet/Edit addresses, reading the effects
 * directly from the HSQLDB file database named by kms.db. Requests here run without a login, so
 * they act as "anonymous". The second test grants that principal the Author role for the duration
 * of its checks and removes it in a finally block. Project.map() is called at the start of each
 * test.
 */
package com.obbelio.test.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

public class AccessTest {
  /**
   * Gives the principal's permissions on the project, sorted and each followed by a space, e.g.
   * "download view ". Gives an empty string when there are none.
   */
  private static String rights(String principal) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
        PreparedStatement s = c.prepareStatement(
            "SELECT permission FROM pnsProjectsAcl WHERE workspaceKey = ? AND principal = ? ORDER BY permission")) {
      s.setString(1, Project.KEY);
      s.setString(2, principal);
      StringBuilder rights = new StringBuilder();
      try (ResultSet rs = s.executeQuery()) {
        while (rs.next()) {
          rights.append(rs.getString(1)).append(' ');
        }
      }
      return rights.toString();
    }
  }

  @Test
  public void theOwnerGrantsAndWithdrawsRightsButKeepsAnOwner() throws Exception {
    Project.map();
    String key = StringUtil.encode(Project.KEY);
    // Repeated parameters grant each listed permission to each listed principal: two principals by
    // two permissions give four rows.
    String to = Project.location("servlet/Edit/AddAccess/" + key + "?principals=bob&principals=ann&permissions=view&permissions=download");
    assertTrue(to, to.contains("/ui/base/edit/access/AuthorizationService.jsp?error=ok"));
    assertEquals("download view ", rights("bob"));
    assertEquals("download view ", rights("ann"));

    // Only the rows are checked here; where the request leads is not.
    to = Project.location("servlet/Edit/DeleteAccess/" + key + "?params=bob");
    assertEquals("", rights("bob"));
    assertEquals("download view ", rights("ann"));

    to = Project.location("servlet/Edit/DeleteAccess/" + key + "?params=anonymous");
    // Removing "anonymous" would leave the project without an owner, so the request is refused and
    // its owner right stays.
    assertTrue(to, to.contains("error=needAtLeastOneOwner"));
    assertTrue(rights("anonymous"), rights("anonymous").contains("owner"));
  }

  /**
   * Gives null when the project has no property of that name.
   */
  private static String property(String name) throws Exception {
    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "");
        PreparedStatement s = c.prepareStatement(
            "SELECT propertyValue FROM pnsProjectsProperties WHERE workspaceKey = ? AND propertyName = ?")) {
      s.setString(1, Project.KEY);
      s.setString(2, name);
      try (ResultSet rs = s.executeQuery()) {
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

  @Test
  public void onlyAnAuthorOwningTheProjectSetsItsProperties() throws Exception {
    Project.map();
    WebApp.post("servlet/Edit/UpdateProjectMetadata/" + StringUtil.encode(Project.KEY), "title", "Cities of Quebec", "description",
        "Where people live");
    String edit = "servlet/Edit/UpdateWorkspaceProperties/" + StringUtil.encode(Project.KEY)
        + "?workspaceProperties.newWorkspacePropertyKey=contact&workspaceProperties.newWorkspacePropertyValue=";
    String to = Project.location(edit + "ann@localhost");
    // Without the Author role, "anonymous" cannot set a property, so no contact row is written.
    assertTrue(to, to.contains("/ui/base/edit/design/MapPropertiesService.jsp?error=fail"));
    assertEquals(null, property("contact"));

    try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "")) {
      // A (login, role) row makes "anonymous" an author, so the same request now succeeds.
      WebApp.update(c, "INSERT INTO pnsProfilesRolesAgg VALUES (?, ?)", "anonymous", "Author");
    }
    try {
      to = Project.location(edit + "ann@localhost");
      assertTrue(to, to.contains("/ui/base/edit/design/MapPropertiesService.jsp?error=ok"));
      assertEquals("ann@localhost", property("contact"));
      // an empty value removes it
      to = Project.location("servlet/Edit/UpdateWorkspaceProperties/" + StringUtil.encode(Project.KEY) + "?workspaceProperties.contact=");
      assertTrue(to, to.contains("error=ok"));
      assertEquals(null, property("contact"));
    } finally {
      // The role is removed even when an assertion fails, so later tests see "anonymous" without
      // it.
      try (Connection c = DriverManager.getConnection("jdbc:hsqldb:file:" + System.getProperty("kms.db"), "SA", "")) {
        WebApp.update(c, "DELETE FROM pnsProfilesRolesAgg WHERE userLogin = ?", "anonymous");
      }
    }
  }
}
