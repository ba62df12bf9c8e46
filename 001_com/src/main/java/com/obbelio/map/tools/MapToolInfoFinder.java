/*
 * Builds an ordered list of MapToolInfo classes once, by scanning compiled class files under
 * filesHome/WEB-INF/classes. find walks directories recursively and loads every file whose name
 * ends in MapToolInfo.class, except AbstractMapToolInfo, adding the classes to infos.
 * findMapToolInfo then puts the classes named in the all.button property first, in that order,
 * followed by the rest in the order they were found. The result replaces infos. A
 * semicolon-separated search-paths property limits the scan to those subdirectories; without it,
 * the whole class tree is scanned.
 */
package com.obbelio.map.tools;

import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton map tool finder, used by tool developers.  <b>This class is public, to be seen by client code.</b><br>
 * It finds all MapToolInfo classes under WEB-INF/classes.
 *
 */
public class MapToolInfoFinder {


  private static final Log log = LogFactory.getLog(MapToolInfoFinder.class);  
  
  /**
   * Created on the first call to getMapToolInfoFinder; later calls return the same instance and do
   * not scan again.
   */
  private static MapToolInfoFinder mapToolInfoFinder = null;

  /**
   * Collects scan results first; after ordering, it is replaced by the beans vector.
   */
  Vector infos = new Vector();
  /**
   * Receives the ordered result; it must be reset before each scan, because findMapToolInfo
   * appends to it.
   */
  Vector beans;

  public static MapToolInfoFinder getMapToolInfoFinder() {
    if (mapToolInfoFinder == null) {
      mapToolInfoFinder = new MapToolInfoFinder();
    }
    return mapToolInfoFinder;
  }

  private MapToolInfoFinder() {
    String searchPaths = Tools.getString("com.obbelio.map.tools.MapToolInfoFinder.search.paths");
    if (searchPaths == null) {
      File base = new File(Tools.getString("filesHome"), "WEB-INF/classes");
      // A child path of "" points at base itself, so the whole class tree is scanned.
      File home = new File(base, "");
      // watch for Class.forName() exceptions!
      beans = new Vector(); // reset the vector
      findMapToolInfo(base, home);
      infos = beans;
    } else {
      StringTokenizer st = new StringTokenizer(searchPaths, ";");
      int count = st.countTokens();

      beans = new Vector(); // reset the vector
      File base = new File(Tools.getString("filesHome"), "WEB-INF/classes");
      for (int i = 0; i < count; i++) {
        File home = new File(base, st.nextToken().trim());
        // watch for Class.forName() exceptions!
        if (i < count - 1) {
          // The earlier paths only add to infos; the last path is scanned and then everything
          // gathered so far is ordered in one pass.
          find(base, home); // collect only; ordering runs once, with the last path
        } else {
          findMapToolInfo(base, home);
        }
      }
      infos = beans;
    }
  }

  private MapToolInfoFinder(File base, File home) throws ClassNotFoundException {
    
    findMapToolInfo(base, home);
  }

  private synchronized void findMapToolInfo(File basepath, File relpath) {
    this.find(basepath, relpath);

    String list = Tools.getString("all.button");
    // Splits on spaces, commas and braces, so "{a.B, c.D}" yields a.B and then c.D.
    StringTokenizer buttonsList = new StringTokenizer(list, " ,{}", false);
    while (buttonsList.hasMoreTokens()) {
      String className =buttonsList.nextToken();
      try {
        Class clazz = Class.forName(className);

        // Moving the class out of infos means that if a name is listed twice, only its first
        // position counts.
        if (infos.contains(clazz)) {
          log.debug(clazz.toString());
          infos.remove(clazz);
          beans.add(clazz);
        } else {
          log.debug("!" + clazz.toString());
        }
      } catch (Throwable e) {
        // A name that cannot be loaded is logged and skipped.
        log.debug(e);
      }
    }
    // The classes left over are appended in the order they were found, skipping any already in
    // beans.
    if (!infos.isEmpty()) {
      try {
        Enumeration e = infos.elements();
        while (e.hasMoreElements()) {
          Object clazz = e.nextElement();
          log.debug("+" + clazz.toString());
          if (!beans.contains(clazz)) {
            beans.add(clazz);
          }
        }
      }
      catch (Exception ex) {
        log.debug (ex);
      }
    }
  }

  private void find(File basepath, File relpath) {

    // filter not applicable files
    File[] files = relpath.listFiles(new FileFilter() {
      public boolean accept(File f) {
        if (f.isDirectory()) {
          return true;
        } else {
          if (f.getName().endsWith("MapToolInfo.class") &&
              !f.getName().equals("AbstractMapToolInfo.class")) {
            return true;
          } else {
            return false;
          }
        }
      }
    });

    // missing or unreadable directory
    if (files == null) {
      return;
    }

    // scan filtered list
    for (int i = 0; i < files.length; i++) {
      if (!files[i].isDirectory()) {
        addInfoClassToVector(basepath, files[i]);
      } else {
        find(basepath, files[i]); // recurse into subdirectory
      }
    }
  }

  private void addInfoClassToVector(File basepath, File file) {


    // For base "/h/WEB-INF/classes" and file "/h/WEB-INF/classes/a/XMapToolInfo.class", the tail
    // "/a/XMapToolInfo.class" becomes ".a.XMapToolInfo.class", and dropping the leading dot and
    // the six-character ".class" suffix gives "a.XMapToolInfo".
    int i = basepath.toString().length();
    String classClassName = file.toString().substring(i).replace(File.separatorChar, '/').replace('/', '.');
    String className = classClassName.substring(1, classClassName.length() - 6);

    try {


      Class clazz = Class.forName(className);

      // Excludes the MapToolInfo type itself, whose file name also passes the name filter.
      if (file.getName().endsWith("MapToolInfo.class") && clazz != MapToolInfo.class) {
        infos.add(clazz);
      }

    } catch (Throwable e) {
      log.debug("tool not found: " + e.getMessage());
    }
  }

  public int getCount() {
    return infos.size();
  }

  public Class getMapToolInfo(int index) {
    return (Class) infos.elementAt(index);
  }

  public Enumeration getMapToolInfos() {
    return infos.elements();
  }
  
	public Vector getMapToolInfosVector() {
		// Returns the field itself, so changes made by a caller change the finder's list.
		return infos;
	}
}
