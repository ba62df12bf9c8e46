/*
 * Publishes an uploaded workspace directory as a new server workspace, building on the fields and
 * setup of AbstractUpdateCommand. execute parses the workspace and writes who published it into
 * workspace.log. It then picks an unused key, fills in and saves the workspace properties, and
 * moves the upload directory into the workspaces home. Next it announces each .tab table and
 * records the key. Last come the publish listeners (checkMapProperties), the tool checks
 * (checkToolsConfig) and the workspace listeners, and a finally block always appends a success or
 * error status to workspace.log.
 */
package com.obbelio.map.publisher.server;

import com.obbelio.map.db.Project;
import com.obbelio.map.navigator.wsnav.ConfigUtils;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.server.TableEventDispatcher;
import com.obbelio.map.server.WorkspaceEventDispatcher;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.MapEventListenerUtil;
import com.obbelio.util.FileUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishCommand extends AbstractUpdateCommand {

  private static Log log = LogFactory.getLog(PublishCommand.class);
  
  public PublishCommand() throws Exception {
    super();
  }
    
  /**
   * Calls super.execute() before anything else, then runs the publication; any exception is
   * written into workspace.log and rethrown, and the finally block still records the error status.
   */
  public void execute() throws Exception {
    super.execute();
    boolean bError = false;
    File dir  = null;
    String key = null;
    ResourceBundle rb = Tools.getBundle(preferredLocale);

    // Parse map, geobase and config files
    parseWorkspace();

    // Write in workspace.log informations about which user published, and which files were published
    PrintWriter pwLog = getLogWriter(false);
    pwLog.println();
    pwLog.print(rb.getString("TransferFilesAction.publishedBy").trim() + " ");
    pwLog.print(profile.getFirstName() + " " + profile.getLastName() + " (" + profile.getLogin() + "),");
    addDateAnTime(pwLog);

    pwLog.println();
    // The upload directory named by the remoteDir property; it is listed, moved and finally
    // removed, so every later step uses the moved copy under the workspaces home.
    File worDir = new File(properties.getProperty("remoteDir"));

    try {

      // Create a unique directory name using the workspace key
      String baseKey = workspace.getProperty("candidate.key");
      // Tries the encoded candidate key first, then appends a counter until no workspace exists
      // with that key, e.g. if "city" and "city0" exist the key is the encoding of "city1".
      String s = StringUtil.encode(baseKey);
      int i = 0;
      while(ServerWorkspaceFactory.exist(s) ) {
        s = StringUtil.encode(baseKey+i);
        i++;
      }
      key = s;

      // Set the attributes of object 'workspace'
      workspace.setKey(key);
      // A Project named by the decoded key is created only when no workspace.key property is set.
      if(properties.getProperty("workspace.key") == null)
        new Project(StringUtil.decode(key), principal).create();

      workspace.setProperty("description", rb.getString("TransferFilesAction.publishedBy") + " " +
      profile.getFirstName() + " " + profile.getLastName() + " (" + profile.getLogin() + ").");

      // Enable the configured map tools
      String mapToolsList = Tools.getString("list.button", "");
      // Spaces, commas and braces all act as separators, so "{zoom, pan}" sets tool.zoom.use and
      // tool.pan.use to true.
      StringTokenizer st = new StringTokenizer(mapToolsList, ", {}");
      while(st.hasMoreTokens()) {
        workspace.setProperty("tool."+st.nextToken()+".use", "true");
      }
      // Use the wsnav navigator
      workspace.setProperty("navigator.type", "wsnav");

      // Default zoom reference for the navigation
      String zoomRef = ConfigUtils.getDefaultZoomRef(workspace);
      workspace.setProperty("zoom_ref", zoomRef);

      String publishDate = System.currentTimeMillis()+"";
      workspace.setProperty("publishDate", publishDate);

      // The date property gets the same millisecond string as publishDate.
      workspace.setProperty("date", workspace.getProperty("publishDate")); 
      
      workspace.setProperty("version", ToolConfig.getProjectVersion());
      log.debug("PublishCommand.execute() key = "+key);
      
      // save workspace properties
      workspace.saveProperties();

      // convert workspace
      WorkspaceUtils.convert(workspace);
      
      // Move the remote dir (dir, subdirectories, files) into the workspaces home directory
      dir = new File(Tools.getString("workspacesHome"));

      File _file = new File(dir.toString());

      // mkdir creates only the last directory level; a failure is only logged, and the later move
      // then fails or falls back to copying.
      if (!_file.exists()) {
        boolean blCree = _file.mkdir();
        if (!blCree) {
          log.info("not able to create the directory " + dir);
        }
      }

      // The target subdirectory is named by the decoded key, so it matches the Project name above.
      dir = new File(dir, StringUtil.decode(key.trim()));

      pwLog.println(rb.getString("TransferFilesAction.AddedFiles"));
      // Uses indexOf, not endsWith, so any name containing ".log" or ".workspace" anywhere (e.g.
      // "a.logo") is left out of the list of added files.
      File[] files = worDir.listFiles(new FileFilter(){
        public boolean accept(File pathname){
          if(pathname.getName().toLowerCase().indexOf(".log") == -1 && pathname.getName().toLowerCase().indexOf(".workspace") == -1)
                return true;
            return false;
          }
      } );
      for (i = 0; i < files.length; i++) {
        if(!files[i].isDirectory()) pwLog.println("\t"+files[i].getName());
      }
      pwLog.flush();
      // The writer is closed here; the log file moves with the directory and is reopened for
      // appending at whichever location holds it.
      pwLog.close();
      boolean b = false;
      long time = System.currentTimeMillis();
      try{
       // Tries the rename, sleeping 500 ms between tries, until it succeeds or about 2 seconds
       // have passed, so at most about five tries.
       while( (!(b = worDir.renameTo(dir)) && System.currentTimeMillis() - time < 2000)) {
        Thread.sleep(500);
      } }catch(Exception e){log.error(e);}

      // Fallback: copy the tree, then delete the source; b becomes true only if both the copy and
      // the delete finish without an exception.
      if (!b){
        // try to copy and delete source dir after copy
        time = System.currentTimeMillis();
        try{
          if(!dir.exists()) dir.mkdir();
          FileUtil.copyDir(worDir, dir);
          //delete source directory
          FileUtil.deleteDirectory(worDir.getCanonicalPath());
          b = true;
        } catch(Exception e) {log.error("",e);}
      }
      // reopen the workspace.log where it now lies, for the completion status
      pwLog = new PrintWriter(new OutputStreamWriter(new FileOutputStream(new File(b ? dir : worDir, "workspace.log"), true), "utf-8"));

      //if the directory has not been moved, error
      if (!b) {
        // Sets the error flag before throwing; the catch block then writes the exception to the
        // reopened log and the finally block appends the error status.
        bError = true;
        throw new Exception("Unable to move directory " + worDir + " to " + dir);
      }
      
      else{
        // Dispatch a table event for each published table
        File[] tabs = dir.listFiles(new FilenameFilter() {
          public boolean accept(File dir, String name) {
            if(name.toLowerCase().endsWith(".tab"))
              return true;
            return false;            
          }          
        });
        // Dispatches one "new" table event per top-level file whose name ends in ".tab", in any
        // letter case, passing its full path under the new directory.
        for(int j=0 ; j< tabs.length ; j ++) {
          TableEventDispatcher.getTableEventDispatcher().dispatch("new",tabs[j].toString());
        }
      }
      
      File buzyTransferFile = new File(dir, "workspace.log");
      //delete remoteDir if exists
      if (worDir.exists()) worDir.delete();

      // Keep the final workspace key
      setFinalWorkspaceKey(key);

      // Check map properties
      checkMapProperties(key);

      // Check map tools
      checkToolsConfig(key);
      
      // Notify workspace listeners
      WorkspaceEventDispatcher.getWorkspaceEventDispatcher().dispatch("new",key);
    }
    catch (Exception e) {
      // Prints the exception to whichever writer pwLog refers to at that moment, which depends on
      // whether the log had already been reopened.
      bError = true;
      pwLog.print(e);
      throw e;
    }
    finally {
      // Write the completion status in the workspace.log
      if (pwLog != null) {
        // The status is printed on the same line as any exception text, after a single space.
        if (bError)
          pwLog.print(" " + rb.getString("TransferFilesAction.PublicationCompleted.With.Error"));
        else
          pwLog.print(" " + rb.getString("TransferFilesAction.PublicationCompleted.Without.Error"));
        pwLog.close();
      }
    }
    
  }
  
  /**
   * Appends the current time using MEDIUM date and time styles in preferredLocale, after a space,
   * so it follows the publisher's name on the same log line.
   */
  private void addDateAnTime(PrintWriter pw){
    Date date = new Date(System.currentTimeMillis());
    DateFormat dmf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM,preferredLocale);
    pw.print(" " + dmf.format(date));
  }
  
  /**
   * Check all mapToolInfo config files.
   */
  public void checkToolsConfig(String key) throws Exception {
    // Each element is a Class, and a new instance is made and checked for the new key; a failure
    // in one tool is logged and the loop goes on with the next.
    Enumeration e = MapToolInfoFinder.getMapToolInfoFinder().getMapToolInfos();
    while(e.hasMoreElements()) {
      try {      
        Class mapToolInfoClass = (Class)(e.nextElement());
        MapToolInfo mapToolInfo = (MapToolInfo)(mapToolInfoClass.newInstance());
        mapToolInfo.setLocale(preferredLocale);
        mapToolInfo.checkConfig(key);        
      } catch(Exception ee) {
        log.error("config problem, todo...",ee);
      }
    }
  }

  /**
   * Registers the configured publish listeners for the workspace.
   */
  private void checkMapProperties(String key) throws Exception {
    // check publish listeners
    String listenersString = Tools.getString("list.loaderlistener.publish");
    // Reads a comma-separated list of class names; e.g. " a.B , c.D" registers a.B and c.D for the
    // key, and a name that cannot be loaded is logged and skipped.
    if(listenersString != null && !listenersString.equals("")) {
      String[] listeners = listenersString.trim() .split(",");
      for(int i = 0; i<listeners.length; i++) {
        try {
          MapEventListenerUtil.setListener(key,Class.forName(listeners[i].trim()));
        } catch(Exception e) {
          log.error("Listener class not found: "+listeners[i].trim());
        }
      }
    }
  }
}
