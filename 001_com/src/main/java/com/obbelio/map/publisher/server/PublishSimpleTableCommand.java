package com.obbelio.map.publisher.server;

import com.obbelio.map.geobase.AddNodesEntriesCommand;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.parser.wor.MapInfoTable;
import com.obbelio.map.server.TableEventDispatcher;
import com.obbelio.servlets.Command;
import com.obbelio.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.security.Principal;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublishSimpleTableCommand implements Command {

  private static Log log = LogFactory.getLog(PublishSimpleTableCommand.class);

  private Properties properties = null;
  private Principal principal = null;

  /**
   * Represent the update status. True if update,
   * false otherwise.
   */
  private boolean itsAnUpdate = true;

  /**
   * Represent the name of the table that was published or
   * re-published if this file is updated.
   */
  private String geobaseTableName = null;

  public PublishSimpleTableCommand() {
  }

  public void execute() throws Exception {
    if(!isReadyToCallExecute()) throw new Exception("Command not ready");

    String folderName = properties.getProperty("folder");
    String remoteName = properties.getProperty("remoteDir");
    File src = new File(remoteName);
    File dest = new File(folderName);

    File buzyTranferFile = new File(src, "buzyTranferFile");

    // if a transfer is in progress or no files to copy wait
    // 10s before by-passing tranfer.
    long time = System.currentTimeMillis();
    while( (buzyTranferFile.exists() ||
            src.listFiles().length == 0) &&
           (System.currentTimeMillis() - time < 10000 )) {
      Thread.sleep(250);
    }

    File[] files = src.listFiles();
    Vector vector = new Vector();
    boolean b;
    
    //removing the zip if already exist.
    try{
    ServerWorkspaceFactory.get(dest.getName()).getZipFile().delete();
    	}catch(Exception e){}
    
    // Move files to final destination dir
    for(int i = 0; i<files.length; i ++) {
      File temp = new File(dest, files[i].getName());
      temp = temp.getCanonicalFile();

      //if zipFile corresponding at the new file exist, destroy it
      if (temp.getName().indexOf(".") != -1)
      {
        File file = new File (dest,temp.getName().substring(0,temp.getName().indexOf("."))+".zip");
        if (file.exists())
          file.delete();
      }

      b = true;

      if(temp.exists()) {
        if(!temp.delete()) {
          throw new IOException("Publisher.moveFiles() : unable to delete file for replace : "+temp);
        }
        b = false;
      }

      // The file may be locked for a while.  If this happens here, wait a
      // little...  If we can't rename the file after about 500 ms,
      // we do a normal copy.
        b = false;
        time = System.currentTimeMillis();
        while( (!(b = files[i].renameTo(temp)) &&
                System.currentTimeMillis() - time < 501)) {
          Thread.sleep(250);
        }
        if (!b) {
          try {
            FileUtil.copyFile(files[i], temp);
            files[i].delete();
            b = true;
          }
          catch (Exception e) {log.error("",e);}
        }
        if(!b) {
          throw new IOException("Publisher.moveFiles() : Unable to move file "+files[i]+" to "+temp);
        }
        vector.addElement(temp);
      }
      
    // Create the TAB file if so requested
    if(properties.getProperty("createTAB") != null) {
      // Create the mapinfo files
      File tabFile = createTABFile(properties, vector);
      if(tabFile != null) {
        vector.addElement(tabFile);
      }
      itsAnUpdate = false;
    }

    // Add geobase entries for the newly added files and
    // dispatch a table event for each table
    File[] newFiles = new File[vector.size()];
    vector.copyInto(newFiles);
 	
    for(int i = 0; i<newFiles.length; i++ ) {
      if(newFiles[i].getName().toLowerCase().endsWith(".tab")) {
        geobaseTableName = newFiles[i].getName();
        // remove path if absolute
        MapInfoTable miTable = new MapInfoTable();  
        miTable.open(newFiles[i]);
          if (miTable.getSpecifiedFilePath()!=null){
            if (new File(miTable.getSpecifiedFilePath()).isAbsolute())
            WorkspaceUtils.removeTablePaths(miTable.getFile());
          }        
        TableEventDispatcher.getTableEventDispatcher().dispatch("new",newFiles[i].toString());
      }
    }

  
    //call local command
    AddNodesEntriesCommand cmd = new AddNodesEntriesCommand();
    cmd.setFiles(newFiles);
    cmd.setPrincipal(principal);
    cmd.execute();
  }

  public File createTABFile(Properties properties, Vector filesVector) throws Exception {
    // Get the shape file from the vector
    File shapefile = null;
    for(int i = 0; i<filesVector.size(); i++) {
      if(((File)filesVector.elementAt(i)).getName().toLowerCase().endsWith(".dbf")) {
        shapefile = (File)filesVector.elementAt(i);
      }
    }
    if(shapefile != null) {
      CreateShapeInfoCommand cmd = new CreateShapeInfoCommand();
      cmd.setShapefile(shapefile);
      cmd.setCharset(properties.getProperty("charset"));
      cmd.setProjection(properties.getProperty("projection"));
      cmd.execute();
      MapInfoTable table = cmd.getMapInfoTable();
      File newFile = new File(shapefile.getParent(), shapefile.getName().substring(0, shapefile.getName().length()-4) + ".TAB");
      table.writeTo(newFile);
      return newFile;
    }
    return null;
  }

  public boolean isReadyToCallExecute() {
    if(properties == null || principal == null) return false;
    return true;
  }

  public void reset() {
  }

  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  public void setPrincipal(Principal principal) {
    this.principal = principal;
  }

  public String getGeobaseTableName() {
    return geobaseTableName;
  }

  public boolean itsAnUpdate() {
    return itsAnUpdate;
  }
}
