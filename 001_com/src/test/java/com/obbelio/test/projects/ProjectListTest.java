/*
 * Checks the project list and detail pages against projects that Project.create grants to
 * "anonymous", to another principal, or to a group that anonymous is then put in. list() fetches
 * the text form of the search action and fails the test on any status but 200. advanced()
 * URL-encodes the JSON criteria rows and appends optional date parameters. Each test uses its own
 * keys, so the assertions look only for those projects' titles.
 */
package com.obbelio.test.projects;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.net.URLEncoder;
import java.sql.Connection;

import org.junit.Test;

public class ProjectListTest {
  private static String list(String query) throws Exception {
    WebApp.Answer answer = WebApp.get("map.projects.struts.SearchProjects.do?listType=text&" + query);
    assertTrue(answer.toString(), answer.status == 200);
    return answer.body;
  }

  /** The list page gives the years of the caller's projects; the list shows those the caller may see. */
  @Test
  public void listsTheProjectsTheCallerMayView() throws Exception {
    Project.create("Viewed", "Viewed cities", "Two cities", 1356998400000L, "anonymous", "view");
    Project.create("Owned", "Owned cities", "", 1356998400000L, "anonymous", "owner");
    // Granted only to "someone" and dated 928195200000 (1999-06-01 UTC), so neither its title nor
    // the year 1999 may reach anonymous.
    Project.create("Hidden", "Hidden cities", "Not for you", 928195200000L, "someone", "owner", "view");
    Project.create("Grouped", "Grouped cities", "", 1356998400000L, "visitors", "view");
    // "edit" alone does not make a project visible: Edited must be absent from the list below.
    Project.create("Edited", "Edited cities", "", 1356998400000L, "anonymous", "edit");
    try (Connection c = Project.db()) {
      // Visibility through a group: Grouped is granted to visitors, and this row puts anonymous in
      // that group.
      Project.insert(c, "INSERT INTO pnsProfilesGroups VALUES (?, ?)", "anonymous", "visitors");
    }

    WebApp.Answer page = WebApp.get("ui/base/pub/projects/projectList.do");
    // 1356998400000 ms is 2013-01-01 00:00 UTC, which gives the 2013 year link.
    assertTrue(page.toString(), page.body.contains(">2013</a></li>"));
    assertFalse(page.body.contains("1999"));

    String all = list("resultType=all");
    // A text row separates its columns with " | ", from Viewed's title to its description.
    assertTrue(all, all.contains("Viewed cities | - - | Two cities"));
    assertTrue(all.contains("Owned cities"));
    assertTrue(all.contains("Grouped cities"));
    assertFalse(all.contains("Hidden cities"));
    assertFalse(all.contains("Edited cities"));
  }

  /** Simple search looks in title, description and author; advanced criteria combine with and/or and a date range. */
  @Test
  public void searchFiltersCombine() throws Exception {
    Project.create("Alpha", "Alpha rivers", "water", 1356998400000L, "anonymous", "view");
    Project.create("Beta", "Beta roads", "asphalt rivers", 1433116800000L, "anonymous", "view");
    Project.create("Gamma", "Gamma parks", "trees", 1433116800000L, "anonymous", "view");

    // Upper-case RIVERS still matches Alpha's title and Beta's description, so case is ignored and
    // both fields are searched; Gamma has the word in neither.
    String simple = list("resultType=search&searchMode=simpleSearch&searchText=RIVERS");
    assertTrue(simple, simple.contains("Alpha rivers") && simple.contains("Beta roads"));
    assertFalse(simple.contains("Gamma parks"));

    // Both rows must hold: only Alpha has rivers in its title and water in its description.
    String and = advanced("[{\"field\":\"title\",\"value\":\"rivers\",\"operator\":\"and\"},"
        + "{\"field\":\"description\",\"value\":\"water\",\"operator\":\"and\"}]", "");
    assertTrue(and, and.contains("Alpha rivers"));
    assertFalse(and.contains("Beta roads"));

    String or = advanced("[{\"field\":\"title\",\"value\":\"alpha\",\"operator\":\"or\"},"
        + "{\"field\":\"title\",\"value\":\"gamma\",\"operator\":\"or\"}]", "");
    assertTrue(or, or.contains("Alpha rivers") && or.contains("Gamma parks"));
    assertFalse(or.contains("Beta roads"));

    // a first row left blank: the first filled row opens the expression
    String blankFirst = advanced("[{\"field\":\"title\",\"value\":\"\",\"operator\":\"and\"},"
        + "{\"field\":\"title\",\"value\":\"gamma\",\"operator\":\"or\"}]", "");
    assertTrue(blankFirst, blankFirst.contains("Gamma parks"));
    assertFalse(blankFirst.contains("Alpha rivers") || blankFirst.contains("Beta roads"));

    // Beta's 1433116800000 ms is 2015-06-01 UTC, inside the range; Alpha's 2013 date drops it, and
    // Gamma lacks rivers.
    String dated = advanced("[{\"field\":\"all\",\"value\":\"rivers\",\"operator\":\"and\"}]",
        "&projectDateType=P&startDate=2015-01-01&endDate=2015-12-31");
    assertTrue(dated, dated.contains("Beta roads"));
    assertFalse(dated.contains("Alpha rivers") || dated.contains("Gamma parks"));
  }

  private static String advanced(String criterias, String dates) throws Exception {
    // Only the criteria are encoded; dates is appended as given, so it must begin with & and
    // already be URL-safe.
    return list("resultType=search&searchMode=advancedSearch&criterias=" + URLEncoder.encode(criterias, "UTF-8") + dates);
  }

  /** A project's detail names its owner from the profiles; a project the caller may not view gives no detail. */
  @Test
  public void showsAProjectsDetail() throws Exception {
    // 1357041600000 is 2013-01-01 12:00 UTC, so the detail's 2013-01-01 holds for nearby time
    // zones too.
    Project.create("Detailed", "Detailed cities", "Cities in detail", 1357041600000L, "jdoe", "owner");
    Project.create("Undisclosed", "Undisclosed cities", "Not for you", 1357041600000L, "jdoe", "owner", "view");
    try (Connection c = Project.db()) {
      // Detailed is owned by jdoe; this row lets anonymous view it, while Undisclosed has no row
      // for anonymous.
      Project.insert(c, "INSERT INTO pnsProjectsAcl VALUES (?, ?, ?)", "Detailed", "anonymous", "view");
      // Adds jdoe's profile only when it is missing, so that the detail can print "John Doe".
      Project.insert(c, "MERGE INTO pnsProfiles USING (VALUES (?, ?, ?)) AS v(l, f, n) ON pnsProfiles.userLogin = v.l"
          + " WHEN NOT MATCHED THEN INSERT (userLogin, firstName, lastName) VALUES (v.l, v.f, v.n)", "jdoe", "John", "Doe");
    }
    WebApp.Answer detail = WebApp.get("map.projects.struts.ProjectDetail.do?workspacekey=44657461696c6564");
    assertTrue(detail.toString(), detail.body.contains("<h1>Detailed cities</h1>") && detail.body.contains("John Doe")
        && detail.body.contains("Cities in detail") && detail.body.contains("2013-01-01"));
    WebApp.Answer refused = WebApp.get("map.projects.struts.ProjectDetail.do?workspacekey=556e646973636c6f736564");
    // A refused detail answers 403 and must not include the project's title.
    assertTrue(refused.toString(), refused.status == 403 && !refused.body.contains("Undisclosed cities"));
  }
}
