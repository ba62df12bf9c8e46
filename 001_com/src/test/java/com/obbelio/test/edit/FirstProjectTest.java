package com.obbelio.test.edit;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import com.obbelio.test.WebApp;

/** A first project on a fresh start (this class's own test JVM, whose start deletes the projects' folder). */
public class FirstProjectTest {
  @Test
  public void theFirstProjectIsMadeInTheFolderThatTheStartHolds() throws Exception {
    // the projects' folder that the settings name (workspacesHome), made by the start before any page lists the projects
    WebApp.url("");
    assertTrue(new File("target/kms-data/workspaces").isDirectory());
    WebApp.login("admin", "admin");
    WebApp.Answer projects = WebApp.menuPage("Projects");
    WebApp.Answer made = WebApp.submit(WebApp.get(WebApp.link(projects, "New project")), "map.edit.CreateProject.do", "projectName", "First",
        "projectionTypes", "1, 0");
    assertTrue(made.body, made.body.contains("The project was created."));
    assertTrue(new File("target/kms-data/workspaces/First/First.wor").isFile());
  }
}
