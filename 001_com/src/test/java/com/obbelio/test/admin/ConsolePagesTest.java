/*
 * Walks the console as a browser would. It fetches pages, follows links found by their text
 * through WebApp.link, submits the forms those pages show and follows the redirects they answer
 * with. The tests cover the frame page and header, login and logout, each page of the
 * administrator's menu, management of users, groups and owners, the limits of a group owner,
 * expired passwords, settings, database connections, custom symbols, the licence page, the
 * database logs and the sample pages. Results are checked in page text and also in the config
 * bundle, re-read from the classpath, and in rows the tests write directly. WebApp keeps one
 * session across requests, so tests that log in log out in finally.
 */
package com.obbelio.test.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** The console from a fresh start, with the built-in administrator: its menu and the pages it leads to. */
public class ConsolePagesTest {

  @Test
  public void aFreshStartIsUsableFromTheConsoleWithTheBuiltInAdministrator() throws Exception {
    // Logging out first shows the console to an anonymous visitor, whatever the previous test left
    // in the session.
    WebApp.logout();
    WebApp.Answer console = WebApp.get("");
    assertEquals(console.toString(), 200, console.status);
    // The console is a frame page: pnsTree loads the menu and pnsMain loads the service page.
    assertTrue(console.body, console.body.contains("name=\"pnsTree\" src=\"/kms/menu.struts.Menu.do\"")
        && console.body.contains("name=\"pnsMain\" src=\"/kms/ui/custom/KMSService.jsp\""));
    // A pnsMain parameter holding a URL-encoded path replaces the main frame's default source.
    assertTrue(WebApp.get("index.jsp?pnsMain=%2Fkms%2Fui%2Fbase%2Fpub%2Fadmin%2FSystemService.jsp").body
        .contains("src=\"/kms/ui/base/pub/admin/SystemService.jsp\""));
    WebApp.Answer header = WebApp.get("map.Header.do");
    assertTrue(header.body, header.body.contains("servlet/Pub/Login") && header.body.contains(">Français</a>"));
    WebApp.Answer login = WebApp.get(WebApp.link(header, "Login"));
    // The header's Login link answers with a redirect to the login page.
    assertTrue(login.toString(), login.location.endsWith("/kms/ui/base/limited/auth/login.do"));

    WebApp.Answer landed = WebApp.login("admin", "admin");
    assertEquals(landed.toString(), 200, landed.status);
    assertTrue(WebApp.get("ui/custom/KMSService.jsp").body.contains("Welcome, admin."));
    assertTrue(WebApp.get("map.Header.do").body.contains("servlet/Pub/LogoutUser"));
    WebApp.Answer newProject = WebApp.get("map.edit.NewProjectDisplay.do");
    // A 200 from the new project page shows that the login page set the session's locale.
    assertEquals("the login page set the session's locale", 200, newProject.status);

    // every page of the administrator's menu answers
    WebApp.Answer menu = WebApp.get("menu.struts.Menu.do");
    // Only absolute links starting with http are taken, and &amp; is decoded before each link is
    // requested.
    Matcher link = Pattern.compile("href=\"(http[^\"]*)\"").matcher(menu.body);
    int pages = 0;
    while (link.find()) {
      String location = link.group(1).replace("&amp;", "&");
      // Links are kept only when they lead to admin, public admin or custom pages, or to the
      // custom symbols page. Exactly 19 must answer 200, so adding or removing such a menu link
      // changes this count.
      if (location.contains("/ui/base/admin/") || location.contains("/ui/base/pub/admin/") || location.contains("/ui/custom/")
          || location.contains("CustomMapSymbols")) {
        WebApp.Answer page = WebApp.get(WebApp.path(location));
        assertEquals(location + "\n" + page, 200, page.status);
        pages++;
      }
    }
    assertEquals(menu.body, 19, pages);

    // The Français link redirects to index.do, and following it gives the frame page again.
    WebApp.Answer french = WebApp.get(WebApp.link(WebApp.get("map.Header.do"), "Français"));
    assertTrue(french.toString(), french.location.endsWith("/kms/index.do"));
    assertTrue(WebApp.follow(french).body.contains("name=\"pnsTree\""));

    // Logout redirects to index.jsp, after which the header offers Login again.
    WebApp.Answer out = WebApp.get(WebApp.link(WebApp.get("map.Header.do"), "Logout"));
    assertTrue(out.toString(), out.location.endsWith("/kms/index.jsp"));
    assertTrue(WebApp.get("map.Header.do").body.contains("servlet/Pub/Login"));
  }

  @Test
  public void anAdministratorManagesUsersGroupsMembersAndOwners() throws Exception {
    WebApp.login("admin", "admin");
    try {
      WebApp.Answer users = WebApp.menuPage("Users");
      // The first submit creates the profile with the KnownUser role. The second sends the same
      // login with no other fields and is refused.
      WebApp.Answer created = WebApp.submit(users, "map.security.UpdateProfile.do", "login", "surveyor", "fname", "Ann", "lname", "Field",
          "password", "first", "role.KnownUser", "on");
      assertTrue(created.body, created.body.contains("The profile is saved."));
      assertTrue(WebApp.submit(users, "map.security.UpdateProfile.do", "login", "surveyor").body.contains("The profile is not saved."));
      users = WebApp.menuPage("Users");
      // The list row links the login and shows the first and last names joined by a space.
      assertTrue(users.body, users.body.contains("UserDetailsService.jsp?profile=surveyor\">surveyor</a></td><td>Ann Field"));

      // the user's page, which the list links
      WebApp.Answer password = WebApp.submit(WebApp.get(WebApp.link(users, "surveyor")), "map.security.UpdatePassword.do", "pw", "second");
      assertTrue(password.body, password.body.contains("The password is changed.")
          && password.body.contains("UserDetailsService.jsp?profile=surveyor"));

      // Creating the group redirects, and following the redirect lands on the group's page with a
      // confirmation.
      WebApp.Answer group = WebApp.follow(WebApp.submit(WebApp.menuPage("Groups"), "servlet/Admin/CreateGroup", "gpName", "crew"));
      assertTrue(group.body, group.body.contains("<h1>crew</h1>") && group.body.contains("The change is made."));
      // The group page offers each user, surveyor included, as a principals checkbox for adding
      // members.
      assertTrue(group.body, group.body.contains("name='principals' value='surveyor'"));
      WebApp.Answer member = WebApp.follow(WebApp.submit(group, "servlet/Admin/UpdateGroupWithNewProfiles?groupName=crew", "principals", "surveyor"));
      assertTrue(member.body, member.body.contains("UserDetailsService.jsp?profile=surveyor\">surveyor</a>"));

      // permissions=owner makes surveyor an owner of crew, and the page then offers a Remove link
      // keyed by ownerLogin.
      WebApp.Answer owner = WebApp.follow(WebApp.submit(member, "servlet/Admin/AddGroupOwners?groupName=crew", "principals", "surveyor",
          "permissions", "owner"));
      assertTrue(owner.body, owner.body.contains("The change is made.") && owner.body.contains("ownerLogin=surveyor\">Remove</a>"));
      // The Remove link taken is the one after the Owners heading, so it removes the owner rather
      // than the member.
      WebApp.Answer removed = WebApp.follow(WebApp.get(WebApp.link(owner, "<h2>Owners</h2>", "Remove")));
      assertFalse(removed.body, removed.body.contains("ownerLogin=surveyor"));

      WebApp.Answer details = WebApp.get(WebApp.link(WebApp.menuPage("Users"), "surveyor"));
      assertTrue(details.body, details.body.contains("GroupDetailsService.jsp?gpName=crew\">crew</a>"));
      // The Delete link that follows ">surveyor</a>" in the Users list removes that user.
      WebApp.Answer deleted = WebApp.follow(WebApp.get(WebApp.link(WebApp.menuPage("Users"), ">surveyor</a>", "Delete")));
      assertTrue(deleted.body, deleted.body.contains("The change is made.") && !deleted.body.contains("profile=surveyor"));
      assertTrue(WebApp.get("ui/base/pub/admin/userGroup/UserDetailsService.jsp?profile=surveyor").body.contains("No user surveyor."));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void aGroupOwnerUpdatesTheUsersOfItsGroupsButNoAdministrator() throws Exception {
    // captain holds SystemAdministrator as well as KnownUser.
    WebApp.addUser("keeper", "pw-keeper", "KnownUser");
    WebApp.addUser("deckhand", "pw-deckhand", "KnownUser");
    WebApp.addUser("passenger", "pw-passenger", "KnownUser");
    WebApp.addUser("captain", "pw-captain", "KnownUser", "SystemAdministrator");
    WebApp.login("admin", "admin");
    try {
      // The admin builds group deck through plain GET requests: deckhand and captain as members,
      // keeper as owner.
      WebApp.get("servlet/Admin/CreateGroup?gpName=deck");
      WebApp.get("servlet/Admin/UpdateGroupWithNewProfiles?groupName=deck&principals=deckhand&principals=captain");
      WebApp.get("servlet/Admin/AddGroupOwners?groupName=deck&principals=keeper&permissions=owner");
      // Logging in as keeper replaces the admin's login in the same session without a logout.
      WebApp.login("keeper", "pw-keeper");
      WebApp.Answer users = WebApp.menuPage("Users");
      // An owner's Users list shows members of its groups only, so deckhand appears and passenger
      // does not.
      assertTrue(users.body, users.body.contains("profile=deckhand\">") && !users.body.contains("profile=passenger\">"));
      WebApp.Answer saved = WebApp.submit(WebApp.get(WebApp.link(users, "deckhand")), "map.security.UpdateProfile.do", "fname", "Dan", "lname", "Deck");
      assertTrue(saved.body, saved.body.contains("The profile is saved."));
      // a user of none of its groups, and an administrator of its group, keep their names
      for (String login : new String[] {"passenger", "captain"}) {
        // The update is posted directly, without the list. passenger belongs to none of keeper's
        // groups, and captain belongs to deck but is an administrator, so both are refused.
        WebApp.Answer refused = WebApp.post("map.security.UpdateProfile.do", "action", "update", "login", login, "fname", "Pat", "lname", "Other");
        assertTrue(login + "\n" + refused, refused.body.contains("The profile is not saved."));
        WebApp.login("admin", "admin");
        // The admin's list still shows the names addUser gave them, the login twice, so neither
        // refused update changed anything.
        assertTrue(WebApp.menuPage("Users").body.contains("profile=" + login + "\">" + login + "</a></td><td>" + login + " " + login));
        // Logging back in as keeper makes the next loop pass post as the owner again.
        WebApp.login("keeper", "pw-keeper");
      }
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void aUserWhosePasswordExpiredIsSentToChangeIt() throws Exception {
    WebApp.addUser("late", "old", "KnownUser");
    try (Connection db = WebApp.database()) {
      // An expiry date in the past makes the next page request redirect to the password form.
      WebApp.update(db, "UPDATE pnsUsers SET expires = ? WHERE userLogin = ?", java.sql.Date.valueOf("2020-01-01"), "late");
    }
    WebApp.login("late", "old");
    try {
      WebApp.Answer sent = WebApp.get("menu.struts.Menu.do");
      assertTrue(sent.toString(), sent.location.endsWith("/kms/ui/base/pub/admin/userGroup/UpdatePasswordService.jsp"));
      WebApp.Answer form = WebApp.follow(sent);
      assertTrue(form.body, form.body.contains("name=\"userLogin\" value=\"late\""));
      // An empty password is refused and a non-empty one is accepted, after which the menu answers
      // 200 without a redirect.
      assertTrue(WebApp.submit(form, "map.security.UpdatePassword.do", "password", "").body.contains("The password is not changed"));
      assertTrue(WebApp.submit(form, "map.security.UpdatePassword.do", "password", "new").body.contains("The password is changed."));
      assertEquals(200, WebApp.get("menu.struts.Menu.do").status);
    } finally {
      WebApp.logout();
    }
  }

  /** The setting name of the server's own config bundle, as its classes folder holds it now. */
  private static String setting(String name) {
    // Clearing the cache makes getBundle read the config file again, so values the server has just
    // written are seen. An absent key gives null.
    ResourceBundle.clearCache();
    ResourceBundle config = ResourceBundle.getBundle("config");
    return config.containsKey(name) ? config.getString(name) : null;
  }

  @Test
  public void settingsPageShowsAndChangesTheSettingsTheServerReads() throws Exception {
    WebApp.login("admin", "admin");
    try {
      WebApp.Answer page = WebApp.menuPage("Settings");
      String filesHome = setting("filesHome");
      // Each setting is shown as an input named param_ followed by its name, with its current
      // value.
      assertTrue(page.body, page.body.contains("name=\"param_filesHome\" value=\"" + filesHome + "\"")
          && page.body.contains("name=\"param_mapWidth\" value=\"" + setting("mapWidth") + "\"") && page.body.contains("/kms/servlet/Admin/AddPNSParameter"));
      // Adding map.note=draft redirects to the settings page, which then lists the new setting.
      WebApp.Answer added = WebApp.follow(WebApp.submit(page, "servlet/Admin/AddPNSParameter", "newName", "map.note", "newValue", "draft"));
      assertTrue(added.body, added.body.contains("The settings are saved.") && added.body.contains("name=\"param_map.note\" value=\"draft\""));
      assertEquals("draft", setting("map.note"));

      // the save form sends every setting of the page, the map's width changed
      WebApp.Answer updated = WebApp.follow(WebApp.submitAsShown(added, "servlet/Admin/UpdatePNSParameters", "param_map.note", "final",
          "param_mapWidth", "640"));
      // The submit keeps every other shown field, so filesHome is sent back unchanged while
      // map.note and mapWidth change.
      assertTrue(updated.body, updated.body.contains("The settings are saved.") && updated.body.contains("name=\"param_map.note\" value=\"final\""));
      assertEquals("final", setting("map.note"));
      assertEquals("640", setting("mapWidth"));
      assertEquals(filesHome, setting("filesHome"));

      // Deleting by name removes map.note from the page and from the config file.
      WebApp.Answer deleted = WebApp.follow(WebApp.submit(updated, "servlet/Admin/DeletePNSParameters", "param", "map.note"));
      assertFalse(deleted.body, deleted.body.contains("map.note"));
      assertEquals(null, setting("map.note"));
      // An add with a value but no newName is refused.
      assertTrue(WebApp.follow(WebApp.submit(deleted, "servlet/Admin/AddPNSParameter", "newValue", "nameless")).body
          .contains("The settings are not saved."));

      // Reset: the shipped width back
      WebApp.Answer reset = WebApp.follow(WebApp.submit(deleted, "servlet/Admin/ResetPNSParameters"));
      // Reset brings back the shipped width of 600, undoing the 640 set above.
      assertTrue(reset.body, reset.body.contains("The settings are saved.") && reset.body.contains("name=\"param_mapWidth\" value=\"600\""));
      assertEquals("600", setting("mapWidth"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void aDatabaseConnectionIsListedAndDeleted() throws Exception {
    // The url call comes before MIConnectionsUtils is used directly in the test's own JVM.
    WebApp.url("");
    // Creates a connection named scratch to an in-memory HSQLDB database, which the page must then
    // list.
    com.obbelio.map.util.MIConnectionsUtils.getMIConnectionsUtils().create("scratch", "org.hsqldb.jdbc.JDBCDriver",
        "jdbc:hsqldb:mem:scratch", "SA", "", false, 0, 2, 0, 0);
    WebApp.login("admin", "admin");
    try {
      WebApp.Answer list = WebApp.get("ui/base/pub/admin/MIConnectionService.jsp");
      assertTrue(list.body, list.body.contains("<td>scratch</td><td>org.hsqldb.jdbc.JDBCDriver</td><td>jdbc:hsqldb:mem:scratch</td>"));
      // Deleting by its name through the list's form removes scratch from the page.
      WebApp.Answer deleted = WebApp.follow(WebApp.submit(list, "servlet/Admin/DeleteMIConnection", "params", "scratch"));
      assertTrue(deleted.body, deleted.body.contains("The change is made.") && !deleted.body.contains("scratch"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void customSymbolsAreUploadedRefusedAndDeleted() throws Exception {
    WebApp.login("admin", "admin");
    try {
      // An 8 by 8 RGB image, all black, encoded as GIF by ImageIO.
      BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
      ByteArrayOutputStream gif = new ByteArrayOutputStream();
      ImageIO.write(image, "gif", gif);
      // The upload answers with a redirect. The text after the first line feed is its Location,
      // which is turned into a path and requested.
      String uploaded = AdminConsoleTest.upload("servlet/Admin/UploadCustomMapSymbol", "symbol", "flag.gif", gif.toByteArray());
      WebApp.Answer page = WebApp.get(WebApp.path(uploaded.substring(uploaded.indexOf('\n') + 1)));
      assertTrue(page.body, page.body.contains("The change is made.") && page.body.contains("value=\"flag.gif\""));

      // the symbols page shows each symbol and gives its file back
      page = WebApp.menuPage("Custom map symbols");
      Matcher shown = Pattern.compile("<img src=\"/kms/([^\"]*)\" alt=\"flag.gif\">").matcher(page.body);
      assertTrue(page.body, shown.find());
      // The image source on the symbols page serves back exactly the bytes that were uploaded.
      assertArrayEquals(gif.toByteArray(), WebApp.get(shown.group(1).replace("&amp;", "&")).bytes);
      // The Download link after flag.gif sends the file as application/octet-stream.
      WebApp.Answer download = WebApp.get(WebApp.link(page, "flag.gif", "Download"));
      assertEquals("application/octet-stream", download.contentType);
      assertArrayEquals(gif.toByteArray(), download.bytes);
      // the download is logged once its file is sent, so the line may come after the answer
      String logged = "<Info>SYMBOL NAME flag.gif</Info><Caller>admin</Caller>";
      // Polls up to 50 times, 100 ms apart, so about five seconds, before the assertion below
      // fails.
      for (int wait = 0; wait < 50 && !AdminJobsTest.operations().contains(logged); wait++) {
        Thread.sleep(100);
      }
      assertTrue(AdminJobsTest.operations(), AdminJobsTest.operations().contains(logged));

      // The same GIF bytes under a .png name are refused, so the name alone decides here.
      String refused = AdminConsoleTest.upload("servlet/Admin/UploadCustomMapSymbol", "symbol", "flag.png", gif.toByteArray());
      page = WebApp.get(WebApp.path(refused.substring(refused.indexOf('\n') + 1)));
      assertTrue(page.body, page.body.contains("Only GIF images are accepted as symbols."));

      // The delete form is submitted from the refusal page, and flag.gif is then gone from the
      // listing.
      page = WebApp.follow(WebApp.submit(page, "servlet/Admin/DeleteCustomMapSymbol", "customSymbol", "flag.gif"));
      assertFalse(page.body, page.body.contains("flag.gif"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void theLicencePageShowsTheRefusalOfAnActivation() throws Exception {
    WebApp.login("admin", "admin");
    try {
      assertTrue(WebApp.get("ui/base/admin/maintenance/licence/licenceService.jsp").body.contains("This server is not licensed."));
      // The bytes of "key" are not a valid activation file. The server answers with a 200 page
      // rather than a redirect, and the licence status stays unchanged.
      String answer = AdminConsoleTest.upload("map.system.maintenance.licence.struts.AddNewLicence.do", "fileActivation", "kms.key",
          "key".getBytes(StandardCharsets.UTF_8));
      assertTrue(answer, answer.startsWith("200\n") && answer.contains("The activation file is not valid"));
      assertTrue(WebApp.get("ui/base/admin/maintenance/licence/licenceService.jsp").body.contains("This server is not licensed."));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void theDatabaseLogsShowTheHitsAndTheDiskSpace() throws Exception {
    try (Connection db = WebApp.database()) {
      Timestamp now = new Timestamp(System.currentTimeMillis());
      // One hit row with hitValue 3, which the page shows as crews, Roads, 1 hit and a total of 3.
      WebApp.update(db, "INSERT INTO pnsMapHits (hitTime, geobaseName, groupName, userLogin, ip, referer, hitValue) VALUES (?, ?, ?, ?, ?, ?, ?)",
          now, "Roads", "crews", "admin", "127.0.0.1", "", 3);
      // Occupied 2048, maximum 4096 and minimum 1024. The page orders them as occupied, minimum,
      // maximum, which is 2048, 1024, 4096.
      WebApp.update(db, "INSERT INTO pnsHDSpace (logDate, groupName, geobaseName, directory, occupiedHDSpace, occupiedMaxHDSpace, occupiedMinHDSpace) VALUES (?, ?, ?, ?, ?, ?, ?)",
          now, "crews", "Roads", "roads", 2048L, 4096L, 1024L);
    }
    WebApp.login("admin", "admin");
    try {
      String hits = WebApp.get("ui/base/admin/DatabaseLogsService.jsp?include=Hits").body.replaceAll("\\s", "");
      assertTrue(hits, hits.contains("<td>crews</td><td>Roads</td><td>1</td><td>3</td>"));
      String space = WebApp.get("ui/base/admin/DatabaseLogsService.jsp?include=HDSpace").body.replaceAll("\\s", "");
      assertTrue(space, space.contains("<td>crews</td><td>Roads</td><td>roads</td><td>2048</td><td>1024</td><td>4096</td>"));
    } finally {
      WebApp.logout();
    }
  }

  @Test
  public void theSamplesAndNavigatorPagesAnswer() throws Exception {
    // Logged out, sample.jsp first says the sample could not run. After index.jsp has been
    // requested, the same page redirects to the page saying the WORLD project is needed.
    WebApp.logout();
    WebApp.Answer sample = WebApp.get("ui/base/pub/samplesws/sample.jsp");
    assertTrue(sample.body, sample.body.contains("The sample could not run"));
    assertTrue(WebApp.get("ui/base/pub/samplesws/index.jsp").body.contains("/services/ProjectService?wsdl"));
    sample = WebApp.get("ui/base/pub/samplesws/sample.jsp");
    assertTrue(sample.toString(), sample.location.endsWith("/kms/ui/base/pub/samplesws/worldProjectNotFound.jsp"));
    assertTrue(WebApp.follow(sample).body.contains("The samples need the project WORLD"));
    // The navigator logout answers with its logged-out page even when nobody is logged in.
    assertTrue(WebApp.get("map.auth.NavigatorLogout.do").body.contains("You are logged out."));
  }
}
