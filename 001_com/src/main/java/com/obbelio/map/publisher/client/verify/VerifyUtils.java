/*
 * Runs configurable sets of client-side checks and inspects the header of .map files. The public
 * overloads read a comma-separated list of ClientVerify class names from a resource bundle under
 * one of four keys. The verify method then loads each class by reflection, hands it the applet,
 * workspace or WOR file, locale and settings, and collects each non-null message in order. The
 * hasTextObjects methods test the .map dependencies of a table through a header field.
 */
package com.obbelio.map.publisher.client.verify;

import com.obbelio.map.om.MITABTable;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VerifyUtils {

  public static final String GOOGLE_BACKGROUND="googleTypeExists";
  public static final String GOOGLE_EARTH_BACKGROUND="googleEarthTypeExists";
  public static final String OSM_BACKGROUND="osmTypeExists";
  public static final String GEOGRATIS_BACKGROUND="geogratisTypeExists";
  public static final String BING_BACKGROUND="bingTypeExists";

  private static final Log log = LogFactory.getLog(VerifyUtils.class);

  /**
   * The bundle is loaded once, when the class initializes, using the default locale. If it is
   * missing, class initialization fails and none of these methods can run.
   */
  private static final ResourceBundle verifyConfig = ResourceBundle.getBundle("com.obbelio.map.publisher.client.verify.verifyConfig");

  /**
   * Overloads without a bundle argument use the static verifyConfig. The WOR variants pass the
   * file and a null workspace, and the workspace variants do the reverse.
   */
  public static List verifyWorErrors(Applet applet ,File workspaceFile, Locale locale,String workspaceUpdated) throws Exception{
    return verifyWorErrors(applet, workspaceFile, locale,verifyConfig,workspaceUpdated);
  }

    public static List verifyWorErrors(Applet applet ,File workspaceFile, Locale locale, ResourceBundle verifyConfig,String workspaceUpdated) throws Exception{
    // Splitting on commas yields the class names. A blank entry, as in "a,,b", is skipped by the
    // length check in verify.
    return verify(applet, null, workspaceFile, locale,verifyConfig.getString("errorsWor").split("[,]"),workspaceUpdated,verifyConfig);
  }

    public static List verifyWorWarnings(Applet applet ,File workspaceFile, Locale locale,String workspaceUpdated) throws Exception{
    return verifyWorWarnings(applet, workspaceFile, locale,verifyConfig,workspaceUpdated);
  }

    public static List verifyWorWarnings(Applet applet , File workspaceFile, Locale locale, ResourceBundle verifyConfig,String workspaceUpdated) throws Exception{
    return verify(applet,null,workspaceFile,locale,verifyConfig.getString("warningsWor").split("[,]"),workspaceUpdated,verifyConfig);
  }

  public static List verifyWorkspaceErrors(Applet applet,Workspace workspace,Locale locale,String workspaceUpdated) throws Exception{
    return verifyWorkspaceErrors(applet, workspace, locale,verifyConfig,workspaceUpdated);
  }

    public static List verifyWorkspaceErrors(Applet applet,Workspace workspace,Locale locale,ResourceBundle verifyConfig,String workspaceUpdated) throws Exception{
        log.info("verifyWorkspaceErrors " + verifyConfig.getString("errorsWorkspace"));
    return verify(applet,workspace,null,locale,verifyConfig.getString("errorsWorkspace").split("[,]"),workspaceUpdated,verifyConfig);
  }

    public static List verifyWorkspaceWarnings(Applet applet,Workspace workspace,Locale locale,String workspaceUpdated) throws Exception{
    return verifyWorkspaceWarnings(applet, workspace, locale,verifyConfig,workspaceUpdated);
  }

    public static List verifyWorkspaceWarnings(Applet applet,Workspace workspace,Locale locale, ResourceBundle verifyConfig,String workspaceUpdated) throws Exception{
        log.info("verifyWorkspaceWarnings " + verifyConfig.getString("warningsWorkspace"));
    return verify(applet,workspace,null,locale,verifyConfig.getString("warningsWorkspace").split("[,]"),workspaceUpdated,verifyConfig);
  }

  /**
   * Each named class needs a public no-argument constructor and must implement ClientVerify.
   * Otherwise the reflective exception propagates and no list is returned, so one bad entry stops
   * the whole run.
   */
  public static List verify(Applet applet ,Workspace workspace,File workspaceFile, Locale locale, String[] classes,String workspaceUpdated,ResourceBundle verifyConfig)  throws Exception{

    List messages = new ArrayList();

      for (String clazz : classes) {

        if (clazz != null & clazz.trim().length() > 0) {

          log.trace("loading class :" + clazz);

          // load the class all
          Class loaderClass = VerifyUtils.class.getClassLoader().loadClass(clazz);
          // get an instance of the class
          Constructor constructor = loaderClass.getConstructor();
          ClientVerify verify = (ClientVerify) constructor.newInstance();
          // set client side parameters needed by the verifier
          verify.setApplet(applet);
          // All setters run before verify(), so every check sees the same parameters. Depending on
          // the entry point, either workspace or workspaceFile is null.
          verify.setWorkspace(workspace);
          verify.setWorkspaceFile(workspaceFile);
          verify.setLocale(locale);
          verify.setWorkspaceUpdated(workspaceUpdated);
          verify.setVerifyConfig(verifyConfig);
          // run the verification test. If return not null, store the message
          String message = verify.verify();

          // if returned message is not null, append the message to the list
          if (message != null) {

            log.debug("VERIFICATION MESSAGE: " + message + " for class: " + clazz);

            // Only non-null results are kept, so an empty list means no check produced a message,
            // and the messages keep the order of the configured names.
            messages.add(message);
          }
        }
      }

    return messages;
  }

  /**
   * Any table that is not a MITABTable gives false. The method returns true at the first
   * dependency whose name ends in .map, ignoring case, and whose header field is positive.
   */
  public static boolean hasTextObjects(Table table) throws IOException {
    if (table instanceof MITABTable == false) {
      return false;
    }

    File[] files = ((MITABTable) table).getAllFileDependencies();

    for (File file : files) {
      if (file.getName().toLowerCase().endsWith(".map") && hasTextObjects(file)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Reads the 32-bit little-endian value at offset 0x148 and returns whether it is positive. For
   * example, the bytes 00 10 00 00 give 0x1000 = 4096, which returns true.
   */
  public static boolean hasTextObjects(File mapfile) throws IOException {

    RandomAccessFile raf = new RandomAccessFile(mapfile, "r");

    try {
      // seek to 0x148 where the address of the text section is stored.
      raf.seek(0x148);

      // read 4 bytes in little endian format
      int b0 = raf.read();
      int b1 = raf.read();
      int b2 = raf.read();
      // read() returns -1 past the end of the file. Once that happens, the last byte is -1, which
      // makes the sum negative and the result false.
      int count = raf.read();

      int i = (count << 24)
          + (b2 << 16)
          + (b1 << 8)
          + b0;

      // A high byte of 0x80 or more also makes the int negative, so such a value also yields
      // false.
      if (i <= 0) {
        return false;
      }

      return true;
    }
    finally {
      // close randomAccess file
      raf.close();
    }
  }
}
