package com.obbelio.map.publisher.server;

import com.obbelio.map.edit.SetUseSharedTableCommand;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Properties;

public class SetSharingOptionsCommand implements Command {
  
  /**
   * Properties.
   */
  private Properties properties = null;
  
  /**
   * Workspace to modify.
   */
  private Workspace workspace = null;
  
  /**
   * Constructor.
   */
  public SetSharingOptionsCommand() throws Exception {    
  }

  /**
   * Restore instance to reuse it.
   */
  public void reset() {
  }
  
  /**
   * Returns the ready status.
   */
  public boolean isReadyToCallExecute() {
    return true;
  }
  
  /**
   * Executes the command.
   */
  public void execute() throws Exception {
    int n = 0;
    while(true) {
      String name = properties.getProperty("file.useSharedTable.name"+n);
      if(name==null || name.equals(""))
        return;
      
      String pathName = properties.getProperty("file.useSharedTable.pathName"+n);
      
      properties.getProperty("file.useSharedTable.filename"+n);
      setUseSharedTable(name, pathName);
      n++;
    }    
  }  
  
  /**
   * Call the command to set the table in the workspace in shared mode.
   */
  private void setUseSharedTable(String name, String pathName) throws Exception {
    SetUseSharedTableCommand cmd = new SetUseSharedTableCommand();
    cmd.setWorkspace(workspace);
    cmd.setSharedTablePathName(pathName);
    cmd.setTableName(name);
    cmd.execute();
  }

  /**
   * Returns the properties.
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * Sets the properties.
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }
  
  /**
   * Return the workspace.
   */
  public Workspace getWorkspace() {
    return workspace;
  }
  
  /**
   * Sets the workspace.
   */
  public void setWorkspace(Workspace workspace) {
    this.workspace = workspace;
  } 
}
