/*
 * Loader listener that acts only at the start of loading. It copies every key and value from
 * MapWrapperAttributes.properties onto the map wrapper as string attributes. Its other three
 * callbacks do nothing.
 */
package com.obbelio.map.session;

import com.obbelio.map.loader.LoaderListener;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the attributes stored in MapWrapperAttributes.properties of the workspace into the map wrapper.
 */
public class LoadMapWrapperAttributes implements LoaderListener {

  private static final Log log = LogFactory.getLog(LoadMapWrapperAttributes.class);

  public void beginLoading(MapWrapper mapWrapper) {

    File file = new File(mapWrapper.getWorkspace().getPath(), "MapWrapperAttributes.properties");

    // With no such file, the map wrapper's attributes are left unchanged.
    if (file.exists()) {
      try {

        FileInputStream fis = new FileInputStream(file);
        Properties properties = new Properties();
        try {
          // The whole file is parsed and the stream closed before any attribute is set, so a read
          // or parse error sets none of them.
          properties.load(fis);
        } finally {
          fis.close();
        }
        Enumeration en = properties.keys();
        while (en.hasMoreElements()) {
          String key = (String) en.nextElement();
          mapWrapper.setAttribute(key, properties.getProperty(key));
        }
      } catch (Exception e) {
        // Errors are logged and not rethrown, so loading continues without these attributes.
        log.error("", e);
      }
    }
  }

  /**
   * The table, theme and finish callbacks are deliberately left empty.
   */
  public void tableLoaded(MapWrapper mapWrapper, TableLayer table) {
  }

  public void themeLoaded(MapWrapper mapWrapper, ThemeLayer theme) {
  }

  public void finishLoading(MapWrapper mapWrapper) {
  }
}
