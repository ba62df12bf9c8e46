/*
 * Drives the web app's login, logout and access checks over HTTP as real users would, with one
 * shared cookie store. Users and project ACL rows are put straight into the database, then each
 * test logs in through the server and reads the status codes. A request to a page that does not
 * exist on a project or admin path tells the access outcome: 404 means the filters let the request
 * through, 403 means they stopped it. The later tests log in as different users in turn, and the
 * class logs out at the end.
 */
package com.obbelio.test.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.obbelio.test.WebApp;
import com.obbelio.util.StringUtil;

/** Logging in and out, password expiry and change, locked accounts, roles and project rights. */
public class AuthTest {
  /**
   * loggedIn treats a 303 from this page as the anonymous case.
   */
  private static final String LIMITED = "ui/base/limited/auth/login.do";
  /** A page of the project editing paths, behind ProjectAccessFilter, for the project auth/acl. */
  private static final String EDIT_PAGE = "ui/base/edit/none.jsp?workspaceKey=" + StringUtil.encode("auth/acl");

  @BeforeClass
  public static void users() throws Exception {
    // The workspaces folder is made before any request that touches projects.
    new File("target/kms-data/workspaces").mkdirs();
    WebApp.addUser("auth-ann", "pw-ann", "KnownUser");
    // Only auth-root has the SystemAdministrator role, which the admin pages and the other users'
    // projects require.
    WebApp.addUser("auth-root", "pw-root", "KnownUser", "SystemAdministrator");
    try (Connection db = WebApp.database()) {
      // auth-ann owns both projects: auth/acl for the page checks and auth/grant for the granting
      // test.
      for (String project : new String[] {"auth/acl", "auth/grant"}) {
        WebApp.update(db, "INSERT INTO pnsProjectsAcl (workspaceKey, principal, permission) VALUES (?, ?, ?)",
            project, "auth-ann", "owner");
      }
    }
  }

  /** The other tests of this JVM begin anonymous. */
  @AfterClass
  public static void logout() throws Exception {
    WebApp.logout();
  }

  private static boolean loggedIn() throws Exception {
    return WebApp.get(LIMITED).status != 303;
  }

  @Test
  public void userLogsInAndOut() throws Exception {
    WebApp.Answer answer = WebApp.login("auth-ann", "pw-ann");
    assertEquals(answer.toString(), 200, answer.status);
    assertTrue(loggedIn());
    assertEquals("the session's principal is the owner", 404, WebApp.get(EDIT_PAGE).status);
    // The logout call itself answers with a 302 redirect.
    assertEquals(302, WebApp.logout().status);
    assertTrue(!loggedIn());
    assertEquals("the session's principal is anonymous", 403, WebApp.get(EDIT_PAGE).status);
  }

  @Test
  public void wrongPasswordIsRefused() throws Exception {
    WebApp.Answer answer = WebApp.login("auth-ann", "pw-bad");
    // A failed login redirects to the login page, which then shows the failure message.
    assertTrue(answer.toString(), answer.location.contains("ui/base/pub/auth/Login.jsp"));
    assertTrue(WebApp.get(WebApp.path(answer.location)).body.contains("Login failed"));
    assertTrue(!loggedIn());

    // the session expires while the login page is shown (its cookie is gone): the error page still answers
    WebApp.get(WebApp.path(WebApp.get(LIMITED).location));
    ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore().removeAll();
    // Posts the credentials straight to the container's login check with no session, then follows
    // its redirect.
    answer = WebApp.follow(WebApp.post("j_security_check", "j_username", "auth-ann", "j_password", "pw-bad"));
    assertTrue(answer.toString(), answer.body.contains("Login failed"));
  }

  @Test
  public void mobileLoginCookieHoldsNoPasswordAndLogsTheUserBackIn() throws Exception {
    java.net.CookieStore cookies = ((java.net.CookieManager) java.net.CookieHandler.getDefault()).getCookieStore();
    WebApp.logout();
    // The mobile login answers with a plain true or false body.
    assertEquals("false", WebApp.post("mobile.Login.do", "login", "auth-ann", "password", "pw-bad").body.trim());
    assertTrue("a failed login leaves no login cookie", cookies.getCookies().stream().noneMatch(c -> c.getName().equals("KMSLA")));
    assertEquals("true", WebApp.post("mobile.Login.do", "login", "auth-ann", "password", "pw-ann").body.trim());
    try {
      // The login cookie is looked up by name; get() fails the test if the successful login set
      // none.
      String kept = cookies.getCookies().stream().filter(c -> c.getName().equals("KMSLA")).findFirst().get().getValue();
      assertTrue(kept, !StringUtil.decode(kept).contains("pw-ann"));
      // a new session (its cookie gone) on a mobile page: the login cookie logs the user back in
      new java.util.ArrayList<>(cookies.getCookies()).stream().filter(c -> c.getName().equals("JSESSIONID")).forEach(c -> cookies.remove(null, c));
      // Only JSESSIONID was removed, so this request carries KMSLA alone, and the 404 below shows
      // it restored auth-ann's rights.
      WebApp.get("ui/base/pub/mobile/home.do");
      assertEquals("the session's principal is the owner", 404, WebApp.get(EDIT_PAGE).status);
    } finally {
      // In finally, so the mobile login ends even when an assertion fails.
      WebApp.get("mobile.Logout.do");
    }
  }

  @Test
  public void lockedAccountIsLoggedOut() throws Exception {
    WebApp.addUser("auth-bob", "pw-bob", "KnownUser");
    try (Connection db = WebApp.database()) {
      // The lock is set after the account exists, so the correct password alone must not give a
      // session.
      WebApp.update(db, "UPDATE pnsProfiles SET locked = ? WHERE userLogin = ?", true, "auth-bob");
    }
    WebApp.login("auth-bob", "pw-bob");
    assertTrue(!loggedIn());
  }

  @Test
  public void expiredPasswordMustBeChanged() throws Exception {
    WebApp.addUser("auth-carl", "pw-carl", "KnownUser");
    try (Connection db = WebApp.database()) {
      WebApp.update(db, "UPDATE pnsProfiles SET expires = ? WHERE userLogin = ?", java.sql.Date.valueOf("2000-01-01"), "auth-carl");
      // The role makes the admin page below one this user may see, so its redirect comes from the
      // expired password alone.
      WebApp.update(db, "INSERT INTO pnsProfilesRolesAgg (userLogin, roleName) VALUES (?, ?)", "auth-carl", "SystemAdministrator");
    }
    WebApp.login("auth-carl", "pw-carl");
    WebApp.Answer answer = WebApp.get("ui/base/pub/projects/projectList.do");
    assertTrue(answer.toString(), answer.location.endsWith("/ui/base/pub/admin/userGroup/UpdatePasswordService.jsp"));
    // a page whose name merely holds an allowed word ("index") is no way round it
    answer = WebApp.get("ui/base/admin/lucene/ReindexingService.jsp");
    assertTrue(answer.toString(), answer.location.endsWith("/ui/base/pub/admin/userGroup/UpdatePasswordService.jsp"));

    answer = WebApp.post("map.security.UpdatePassword.do", "userLogin", "auth-carl", "password", "pw-carl2");
    assertTrue(answer.toString(), answer.body.contains("password is changed"));
    // Once the password is changed, the same session reaches ordinary pages again.
    assertEquals(200, WebApp.get("ui/base/pub/projects/projectList.do").status);
    WebApp.login("auth-carl", "pw-carl2");
    assertTrue(loggedIn());

    // Resubmitting the password just set must be refused.
    answer = WebApp.post("map.security.UpdatePassword.do", "userLogin", "auth-carl", "password", "pw-carl2");
    assertTrue("a recent password is refused: " + answer, answer.body.contains("not changed"));
  }

  @Test
  public void projectRightsAndRolesGateThePages() throws Exception {
    // auth-erin has only KnownUser and no ACL row, so both checks below refuse her.
    WebApp.addUser("auth-erin", "pw-erin", "KnownUser");
    WebApp.login("auth-erin", "pw-erin");
    assertEquals("no right on the project", 403, WebApp.get(EDIT_PAGE).status);
    assertEquals("no SystemAdministrator role", 403, WebApp.get("ui/base/admin/none.jsp").status);
    WebApp.login("auth-root", "pw-root");
    // auth-root has no ACL row on auth/acl, so the 404 shows the administrator role passes the
    // project check too.
    assertEquals(404, WebApp.get(EDIT_PAGE).status);
    assertEquals(404, WebApp.get("ui/base/admin/none.jsp").status);
  }

  /**
   * Counts the ACL rows for the project and principal; 0 means no right at all.
   */
  private static int rights(String project, String principal) throws Exception {
    try (Connection db = WebApp.database();
        PreparedStatement statement = db.prepareStatement("SELECT COUNT(*) FROM pnsProjectsAcl WHERE workspaceKey = ? AND principal = ?")) {
      statement.setString(1, project);
      statement.setString(2, principal);
      try (ResultSet rs = statement.executeQuery()) {
        rs.next();
        return rs.getInt(1);
      }
    }
  }

  @Test
  public void ownerGrantsAccessToAProject() throws Exception {
    String grant = "servlet/Edit/AddAccess?workspaceKey=" + StringUtil.encode("auth/grant") + "&principals=";
    WebApp.login("auth-ann", "pw-ann");
    // auth-fay is never created as a user; the grant only writes her ACL row.
    WebApp.Answer answer = WebApp.get(grant + "auth-fay&permissions=view");
    assertTrue(answer.toString(), answer.location.contains("AuthorizationService.jsp?error=ok"));
    assertEquals(1, rights("auth/grant", "auth-fay"));

    WebApp.addUser("auth-gus", "pw-gus", "KnownUser");
    WebApp.login("auth-gus", "pw-gus");
    // A user who owns nothing tries to make himself owner, which must fail and write no row.
    answer = WebApp.get(grant + "auth-gus&permissions=owner");
    assertTrue("only an owner grants: " + answer, answer.location.contains("error=fail"));
    assertEquals(0, rights("auth/grant", "auth-gus"));
  }

  @Test
  public void administratorCreatesAUser() throws Exception {
    WebApp.login("auth-root", "pw-root");
    // Form fields of the profile page; role.KnownUser=on gives the new user that role.
    WebApp.Answer answer = WebApp.post("map.security.UpdateProfile.do", "action", "new", "login", "auth-hal", "fname", "Hal",
        "lname", "Smith", "password", "pw-hal", "role.KnownUser", "on");
    assertTrue(answer.toString(), answer.body.contains("profile is saved"));
    // Logging in with the new account proves the password was stored.
    WebApp.login("auth-hal", "pw-hal");
    assertTrue(loggedIn());
  }

  @Test
  public void groupMembersShareTheGroupsRights() throws Exception {
    WebApp.addUser("auth-ivy", "pw-ivy", "KnownUser");
    try (Connection db = WebApp.database()) {
      // The right is given to the group name before the group exists; membership is what must
      // carry it to auth-ivy.
      WebApp.update(db, "INSERT INTO pnsProjectsAcl (workspaceKey, principal, permission) VALUES (?, ?, ?)",
          "auth/group", "auth-mappers", "owner");
    }
    WebApp.login("auth-root", "pw-root");
    WebApp.Answer answer = WebApp.get("servlet/Admin/CreateGroup?gpName=auth-mappers");
    assertTrue(answer.toString(), answer.location.contains("error=ok"));
    answer = WebApp.get("servlet/Admin/UpdateGroupWithNewProfiles?groupName=auth-mappers&principals=auth-ivy");
    assertTrue(answer.toString(), answer.location.contains("error=ok"));

    WebApp.login("auth-ivy", "pw-ivy");
    // 404 means the filter let auth-ivy into auth/group through her group alone.
    assertEquals(404, WebApp.get("ui/base/edit/none.jsp?workspaceKey=" + StringUtil.encode("auth/group")).status);
  }
}
