/*
 * Save listener that, after a workspace is saved as a copy, carries the old workspace's properties
 * over to the new one and saves them. It reads the source from the oldMapWrapper context attribute
 * and does nothing before the save.
 */
package com.obbelio.map.navigator;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SaveListener;

import java.util.Enumeration;

public class CopyProjectProperties implements SaveListener {
  
  public boolean beginSave(MapWrapper mapWrapper) throws Exception {
    // Nothing to do.
    return true;
  }

  public boolean endSave(MapWrapper mapWrapper) throws Exception {

    MapWrapper oldMapWrapper = (MapWrapper)mapWrapper.getWorkspace().getContext().getAttribute("oldMapWrapper");
    
    // Copy Properties (don't copy title):
    Workspace oldWorkspace = oldMapWrapper.getWorkspace();
    Workspace newWorkspace = mapWrapper.getWorkspace();

    Enumeration e = oldWorkspace.getProperties().propertyNames();
    while (e.hasMoreElements()) {
      String key = (String)e.nextElement();
      // Case-insensitive substring test: keys such as title, Title_fr or subtitle are all skipped,
      // so the new workspace keeps its own title values.
      if (key.toLowerCase().indexOf("title") == -1) {
        newWorkspace.setProperty(key, oldWorkspace.getProperty(key));
      }
    }
    newWorkspace.saveProperties();
    
    return true;
    
  }

}
