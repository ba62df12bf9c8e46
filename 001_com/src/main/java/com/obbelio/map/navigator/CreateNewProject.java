/*
 * Save listener that turns a saved workspace into a new project. Before the save it derives the
 * workspace key from the directory name and registers a project record for that key and the given
 * principal. It then clears the enumerated properties and applies the given title. After the save
 * it runs the configured publish listeners on the workspace and stamps publishDate and date with
 * the current time.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.db.Project;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SaveListener;
import com.obbelio.map.util.MapEventListenerUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.security.Principal;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateNewProject implements SaveListener {

  private static final Log log  = LogFactory.getLog(CreateNewProject.class);
  
  private String title = null;
  private Principal principal = null;
  
  public CreateNewProject(Principal principal, String title) {
    this.title = title;
    this.principal = principal;
  }
  
  public boolean beginSave(MapWrapper mapWrapper) throws Exception {
    Workspace workspace = mapWrapper.getWorkspace();
    // A workspace in directory foo gets StringUtil.encode("foo") as its key, while the project
    // record receives the decoded key.
    String key = StringUtil.encode(new File(workspace.getPath()).getName());
    workspace.setKey(key);

    Project project = new Project(StringUtil.decode(key), principal);
    project.create();

    workspace.getProperties().setWorkspaceKey(key);

    // Properties listed at this point are removed; only then is the title set and the properties
    // saved.
    Enumeration en = workspace.getProperties().propertyNames();
    while (en.hasMoreElements()) {
      workspace.getProperties().removeProperty((String)en.nextElement());
    }

    workspace.setTitle(title);
    workspace.saveProperties();

    return true;
  }

  /**
   * Reads a comma-separated list of listener class names, e.g. " a.B , c.D " gives a.B and c.D
   * after trimming. Each class is loaded and passed to modifyWorkspaceProperty, and a failing
   * class is logged without stopping the others. A null or empty setting applies nothing.
   */
  private void checkMapProperties(Workspace workspace) throws Exception {
    String listenersString = Tools.getString("list.loaderlistener.publish");

    if (listenersString != null && ! listenersString.equals("")) {

      String[] listeners = listenersString.trim().split(",");
      for (int i=0; i < listeners.length; i++) {
        try {
          MapEventListenerUtil.modifyWorkspaceProperty(workspace, Class.forName(listeners[i].trim()));
        } catch (Exception e) {
          log.error(e);
        }
      }
    }
    
 }
  
  public boolean endSave(MapWrapper mapWrapper) throws Exception {

    checkMapProperties(mapWrapper.getWorkspace());

    Workspace workspace = mapWrapper.getWorkspace();
    // date is copied from publishDate, so both hold the same epoch-millisecond string after this
    // save.
    workspace.setProperty("publishDate", System.currentTimeMillis() + "");
    workspace.setProperty("date", workspace.getProperty("publishDate"));
    workspace.saveProperties();

    return true;

  }

}
