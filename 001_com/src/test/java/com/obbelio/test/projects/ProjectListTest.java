package com.obbelio.test.projects;

import static org.junit.Assert.assertTrue;

import com.obbelio.test.WebApp;

import org.junit.Test;

public class ProjectListTest {
  @Test
  public void listsTheProjectsTheCallerMayView() throws Exception {
    Project.create("Demo", "Demo cities", "Two cities", 1356998400000L, "anonymous", "view");
    Project.create("Hidden", "Hidden cities", "Not for you", 1356998400000L, "someone", "owner");
    WebApp.Answer page = WebApp.get("ui/base/pub/projects/projectList.do");
    System.out.println(page);
    WebApp.Answer list = WebApp.get("map.projects.struts.SearchProjects.do?resultType=all&listType=text");
    System.out.println(list);
    assertTrue(list.toString(), list.toString().contains("Demo cities"));
  }
}
