/*
 * Drives the navigator's Save action over HTTP. Each test first opens a map with a rest/Map
 * getZoom call whose JSON state carries a token, the project's mapKey, a 600 by 400 map and bounds
 * (8,18) to (12,22) around both cities. Save.do then names that map by the same token. The first
 * test saves a new project and expects its key back; the second saves over a chosen project and
 * compares file sizes of projects that must stay unchanged.
 */
package com.obbelio.test.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;

public class SaveProjectTest {
  /** The navigator's map saved as a new project: a copy with its own folder and .WOR, listed and opened. */
  @Test
  public void savesTheMapAsANewProject() throws Exception {
    // create() does not remove this folder, which an earlier save left, so it is cleared to let
    // the check below see a file written by this run.
    Project.deleteTree(new File(Project.HOME, "Source0"));
    Project.create("Source", "Source cities", "", 1356998400000L, "anonymous", "view");
    String state = "{\"token\":\"t1\",\"mapKey\":\"536f75726365\",\"sessionful\":\"true\","
        + "\"config\":{\"mapWidth\":600,\"mapHeight\":400},\"bounds\":{\"xmin\":8,\"ymin\":18,\"xmax\":12,\"ymax\":22}}";
    assertEquals(200, WebApp.get("rest/Map?m=getZoom&state=" + URLEncoder.encode(state, "UTF-8")).status);

    WebApp.Answer saved = WebApp.post("map.navigator.struts.Save.do", "token", "t1", "isNew", "true", "name", "Copied cities",
        "copyTables", "false");
    // The answer is the created project's key, the same value that GetMapInstanceKey is then asked
    // with.
    assertEquals(saved.toString(), "536f7572636530", saved.body.trim());
    assertTrue(new File(Project.HOME, "Source0/Source0.WOR").exists());
    assertTrue(WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text").body.contains("Copied cities"));
    assertEquals(200, WebApp.get("servlet/tools.nav.server./GetMapInstanceKey?workspaceKey=536f7572636530").status);
  }

  /** The map saved over the existing project chosen in the form, not over the map's own project; only its owner may. */
  @Test
  public void savesTheMapOverTheChosenProject() throws Exception {
    Project.create("Opened", "Opened cities", "", 1356998400000L, "anonymous", "view");
    Project.create("Chosen", "Chosen cities", "", 1356998400000L, "anonymous", "owner", "view");
    File opened = new File(Project.HOME, "Opened/Opened.wor");
    // The opened project's file size is kept, so the later check shows that the save wrote to the
    // chosen project instead.
    long openedSize = opened.length();
    String state = "{\"token\":\"t2\",\"mapKey\":\"4f70656e6564\",\"sessionful\":\"true\","
        + "\"config\":{\"mapWidth\":600,\"mapHeight\":400},\"bounds\":{\"xmin\":8,\"ymin\":18,\"xmax\":12,\"ymax\":22}}";
    assertEquals(200, WebApp.get("rest/Map?m=getZoom&state=" + URLEncoder.encode(state, "UTF-8")).status);

    WebApp.Answer saved = WebApp.post("map.navigator.struts.Save.do", "token", "t2", "isNew", "false",
        "existingWorkspaceKey", "43686f73656e", "copyTables", "false");
    assertEquals(saved.toString(), "43686f73656e", saved.body.trim());
    assertEquals(openedSize, opened.length());
    assertTrue(WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text").body.contains("Chosen cities"));

    // Foreign's only ACL row makes jdoe its owner, so anonymous may not save over it: the answer
    // is "error" and the file size stays the same.
    Project.create("Foreign", "Foreign cities", "", 1356998400000L, "jdoe", "owner");
    File foreign = new File(Project.HOME, "Foreign/Foreign.wor");
    long foreignSize = foreign.length();
    WebApp.Answer refused = WebApp.post("map.navigator.struts.Save.do", "token", "t2", "isNew", "false",
        "existingWorkspaceKey", "466f726569676e", "copyTables", "false");
    assertEquals(refused.toString(), "error", refused.body.trim());
    assertEquals(foreignSize, foreign.length());
  }
}
