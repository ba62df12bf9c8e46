/*
 * Replaces the workspace's layer-ID properties with the entries of layers.properties in the
 * workspace directory, when that file exists.
 */
package com.obbelio.map.session;

import com.obbelio.map.om.Workspace;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoadLayersProperties {

  private static final Log log = LogFactory.getLog(LoadLayersProperties.class);

  public void load(Workspace workspace) {
    try {

      String path = workspace.getPath();
      // A workspace without a path is left unchanged.
      if (path == null) {
        return;
      }
      File file = new File(path, "layers.properties");

      // When the file is missing, the existing layer-ID properties are kept.
      if (file.exists()) {

        //remove all of the old properties
        Properties oldProperties = SessionInfoUtil.getLayerIDProperties(workspace);

        // The old entries are removed first, so keys that are absent from the file do not remain
        // in the workspace.
        Enumeration en = oldProperties.keys();
        while (en.hasMoreElements()) {
          workspace.removeProperty((String) en.nextElement());
        }

        //add all of the new properties
        Properties properties = new Properties();
        FileInputStream fis = new FileInputStream(file);

        try {
          properties.load(fis);
        } finally {
          fis.close();
        }

        en = properties.keys();
        while (en.hasMoreElements()) {
          String name = (String) en.nextElement();
          workspace.setProperty(name, properties.getProperty(name));
        }
      }
    } catch (Exception e) {
      // An error after the removal step is only logged, so the workspace can be left without some
      // or all of its layer properties.
      log.error("", e);
    }
  }
}
