package com.obbelio.map.tools.nv.server;

import com.obbelio.exception.CommandNotReadyException;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.servlets.Command;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves a list of imported named views into a workspace.
 * <br>This command have two entry values that must be filled before execution.
 * <ol>
 * <li>The <code>Properties</code> that contains a list of named views
 * to save</li>
 * <li>The <code>Workspace</code> saved</li> 
 * </ol>
 * When the method <code>execute()</code> is called, the command check if the 
 * two entry value are present.
 * If not, it raise an exception.
 * Then the imported named views are appended after the existing named views
 * of the workspace.
 * 
 * These values are :
 * <br> 'named_view.'+c+'.longitude'       The longitude coordinate of the view.
 * <br> 'named_view.'+c+'.latitude'        The latitude coordinate of the view.
 * <br> 'named_view.'+c+'.zoom'            The zoom of the view.
 * <br> 'named_view.'+c+'.description'     The description of the view.
 */
public class SaveImportNamedViewsCommand implements Command {

  
  /***
   * The Log use to store the debug and information data.
   */
  private static Log log = LogFactory.getLog(SaveImportNamedViewsCommand.class);

  /***
   * The <code>Workspace</code> saved.
   */
  private Workspace workspace = null;
  
  /***
   * The <code>Properties</code> that contains a list of named views
   * to save
   */
  private Properties properties = null;
  
  /***
   * Execute the command.
   * Two value are necessary for this method:
   * <ol>
   * <li>The <code>properties</code> that contains a list of named views
   * to save</li>
   * <li>The <code>workspace</code> saved</li> 
   * </ol>
   * @throws CommandNotReadyException Raise if the command was not ready when executed
   * @throws Exception Raise if there is any problem during the execution of the command 
   */
  public void execute()
      throws CommandNotReadyException, Exception {
    
    // Fails before anything in the workspace is touched.
    if (!isReadyToCallExecute()) {
      throw new CommandNotReadyException("The SaveImportNamedViewsCommand is not ready to execute.");
    }
    
    log.debug("Ready to execute save imported named views");
    
    int c ;
    // Leaves c at the first index with no description, e.g. views 1 to 3 give c = 4.
    for(c=1;workspace.getProperty("named_view."+c+".description")!=null;c++);
      
      // each imported view holds four properties
      int nbImport = properties.size()/4;
      
      // The imported keys must be numbered from 1. The view count is the size divided by 4, so 10
      // keys give 2 views and the extra keys are ignored.
      for(int i=1;i<=nbImport;i++){
        
        // Imported view i is stored at c, keeping the import order after the existing views.
        workspace.setProperty("named_view."+c+".longitude",properties.getProperty("named_view."+i+".longitude"));
        workspace.setProperty("named_view."+c+".latitude",properties.getProperty("named_view."+i+".latitude"));
        workspace.setProperty("named_view."+c+".zoom",properties.getProperty("named_view."+i+".zoom"));
        workspace.setProperty("named_view."+c+".description",properties.getProperty("named_view."+i+".description"));                  
        
        c++ ;
        
      }
      
      // Saves before freeing the workspace so the next load reads the new views.
      workspace.saveProperties();
      
      ServerWorkspaceFactory.freeWorkspaceOfMemory(workspace.getKey());
      
  }

  /***
   * Reset the command.
   */
  public void reset() {
    
    log.debug("Reset command elements to null");
    
    properties = null;

    workspace = null;
  }

  /***
   * True if all the field are full.
   * @return True if all the field are full.
   */
  public boolean isReadyToCallExecute() {
    
    if(properties == null)
      return false;
    
    if(workspace == null)
      return false;
    
    return true;
  }

  /**
   * Set the <code>properties</code> that contains a list of named views
   * to save
   * @param properties The <code>properties</code> that contains a list of named views
   * to save
   */
  public void setProperties(Properties properties) {
    
    log.debug("Set properties("+(properties==null?"null":properties.size())+")");
    
    this.properties = properties;
  }

  /**
   * Set The <code>workspace</code> saved.
   * @param workspace The <code>workspace</code> saved.
   */
  public void setWorkspace(Workspace workspace){
    
    log.debug("Set workspace: "+(workspace==null?"null":workspace.getTitle()));
    
    this.workspace = workspace;
  }

}
