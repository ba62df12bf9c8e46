/*
 * Converts table descriptions to and from an XML form. createTableInfo parses XML into a
 * DigesterTableInfo using Digester rules loaded from the classpath, then builds a TableInfoImpl
 * from it. createXML writes a TableInfo back out with a CoordSys block, one Column element per
 * column and a HasRaster flag. The two getTableInfoType overloads map between type names and type
 * codes by reflection, trying one library class name and then a second.
 */
package com.obbelio.map.ws.util;

import com.obbelio.map.ws.util.digester.DigesterTableInfo;
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.util.TableInfoImpl;

import java.io.StringReader;
import java.net.URL;

import org.apache.commons.digester.Digester;
import org.apache.commons.digester.xmlrules.DigesterLoader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Gestion de MapInfo.Common.TableInfo
 * 
 */
public class TableInfoUtils {

  private static final Log log = LogFactory.getLog(TableInfoUtils.class);

  /**
   * Resolved through the class loader, so the path is relative to the classpath root.
   */
  private static String rulesPath = "com/obbelio/map/ws/util/digester/tableinfo-xmlrules.xml";

  /**
   * Throws a RuntimeException when the rules resource is missing; parse errors propagate
   * unchanged. hasRaster is true only for the text "true" in any case, and false when the element
   * is absent.
   */
  public static TableInfoImpl createTableInfo(String xmlTableInfo)
      throws Exception {

    DigesterTableInfo digested = null;
    StringReader sr = new StringReader(xmlTableInfo);
    TableInfoImpl tableInfo = null;

    try {
      URL url = TableInfoUtils.class.getClassLoader()
          .getResource(rulesPath);
      if (url != null) {
        Digester d = DigesterLoader.createDigester(url);
        // Do not resolve external entities from the input document
        d.setFeature("http://xml.org/sax/features/external-general-entities", false);
        d.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        digested = (DigesterTableInfo) d.parse(sr);
      } else {
        throw new RuntimeException("Rules file for Digester not found at <"
            + rulesPath + ">");
      }

      // The column count comes from the size of the parsed column list, not from the name or type
      // arrays.
      tableInfo = new TableInfoImpl(digested.getName(),
          /* CoordSys */digested.getCoordSys(),
          /* Column names, */digested.getColumnsName(),
          /* Column types {@see TableInfoType} */digested.getColumnsType(),
          /* Column count */digested.getColumns().size(),
          /* int[] pkPosition */digested.getPkPosition(),
          /* boolean hasRaster */digested.getHasRaster() == null ? false
              : digested.getHasRaster().equalsIgnoreCase("true"));

    } finally {
      // The reader is closed whether parsing succeeds or fails.
      sr.close();
      digested = null;
    }

    return tableInfo;

  }

  /**
   * Names and codes are written into the element text as given, with CRLF line breaks between
   * elements.
   */
  public static String createXML(TableInfo tableInfo) throws Exception {

    int[] pks = tableInfo.getPrimaryKeyInfo();
    StringBuffer sb = new StringBuffer();

    // Fall back to a default MapInfo coordsys when no code space is given
    String coordSysCode = tableInfo.getCoordSys().getCode();
    String coordSysCodeSpace = tableInfo.getCoordSys().getCodeSpace();

    if (coordSysCodeSpace == null || coordSysCodeSpace.trim().equals("")) {
      coordSysCodeSpace = "mapinfo";
      coordSysCode = "1001, 33, 13, -1000000.0, 0.0, 0.0, 0.0, 1000000.0, -0.0";
    }

    sb.append("<TableInfo>\r\n");
    sb.append("  <CoordSys>\r\n");
    sb.append("    <code>" + coordSysCode + "</code>\r\n");
    sb.append("    <codeSpace>" + coordSysCodeSpace + "</codeSpace>\r\n");
    sb.append("  </CoordSys>\r\n");
    // Each column index is checked against every primary-key position. For example, pks {0} marks
    // only the first column with PrimaryKey="true". The Type attribute holds the name that
    // getTableInfoType(int) returns for the column's code.
    for (int i = 0; i < tableInfo.getColumnCount(); i++) {
      
      boolean isPK = false;

      for (int j = 0; j < pks.length; j++) {
        if (pks[j] == i) {
          isPK = true;
          break;
        }
      }

      sb.append("  <Column ");
      if (isPK) {
        sb.append("PrimaryKey=\"true\" ");
      }

      sb
          .append("Type=\""
              + getTableInfoType(tableInfo.getColumnType(i))
              + "\">" + tableInfo.getColumnName(i) + "</Column>\r\n");
    }

    sb.append("  <HasRaster>" + tableInfo.hasRaster() + "</HasRaster>\r\n");
    sb.append("</TableInfo>");

    return sb.toString();
  }

  /**
   * Returns -1 on any failure after logging it. The second class is tried only when the first is
   * not found. A missing method or a failed invoke goes straight to the outer catch.
   */
  public static int getTableInfoType(String type) {
    try {
      try {
        Class clazz = Class.forName("com.zalberio.xmlprot.mxtj.Utils");
        return (Integer)clazz.getMethod("getTableInfoType", String.class).invoke(null, type);
      } catch (ClassNotFoundException e) {
        Class clazz = Class.forName("com.zalberio.xmlprot.mxtj.f");
        return (Integer)clazz.getMethod("getTableInfoType", String.class).invoke(null, type);
      }
    } catch (Exception e) {
      log.error("", e);
    }
    return -1;
  }

  /**
   * Same lookup in the reverse direction; returns null on any failure.
   */
  public static String getTableInfoType(int type) {
    try {
      try {
        Class clazz = Class.forName("com.zalberio.xmlprot.mxtj.Utils");
        return (String)clazz.getMethod("getTableInfoType", int.class).invoke(null, type);
      } catch (ClassNotFoundException e) {
        Class clazz = Class.forName("com.zalberio.xmlprot.mxtj.f");
        return (String)clazz.getMethod("getTableInfoType", int.class).invoke(null, type);
      }
    } catch (Exception e) {
      log.error("", e);
    }
    return null;
  }

}
