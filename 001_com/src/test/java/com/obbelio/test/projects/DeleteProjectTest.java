/*
 * Checks that deleting a project works only for a caller with the owner permission: the owner's
 * project loses its folder and its search listing, while a project the anonymous caller may only
 * view keeps both.
 */
package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;

import org.junit.Test;

public class DeleteProjectTest {
  /** The owner deletes a project, files and listing; another caller is refused. */
  @Test
  public void deletesAProjectOfItsOwner() throws Exception {
    Project.create("Doomed", "Doomed cities", "", 1356998400000L, "anonymous", "owner", "view");
    WebApp.Answer deleted = WebApp.get("servlet/Edit/DeleteWorkspace?workspaceKey=446f6f6d6564");
    // A successful delete answers with a redirect.
    assertEquals(302, deleted.status);
    assertFalse(new File(Project.HOME, "Doomed").exists());
    assertFalse(WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text").body.contains("Doomed cities"));

    Project.create("Spared", "Spared cities", "", 1356998400000L, "anonymous", "view");
    // The refused delete's status is not checked; only the surviving files and listing are.
    WebApp.get("servlet/Edit/DeleteWorkspace?workspaceKey=537061726564");
    assertTrue(new File(Project.HOME, "Spared/Spared.wor").exists());
    assertTrue(WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text").body.contains("Spared cities"));
  }
}
