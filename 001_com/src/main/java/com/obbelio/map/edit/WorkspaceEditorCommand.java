/*
 * Wraps one workspace, looked up by its key through ServerWorkspaceFactory, and turns its
 * properties into the strings an editor page shows: the applet tools parameter, the log file text,
 * the download checkbox attribute, the password, the screen resolution and the named views. Set
 * the inherited workspaceKey first, then call execute, which loads the workspace and reads the
 * drilldown flag. Every getter that reads workspace needs execute to have succeeded first. reset
 * clears the key, the workspace and the groups.
 */
package com.obbelio.map.edit;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.util.Tools;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.rmi.RemoteException;
import java.util.Vector;

/**
 * Loads the workspace identified by the workspace key and exposes its
 * properties to the editor.
 */
public class WorkspaceEditorCommand extends AbstractWorkspaceEditorCommand {
  
  /**
   * Only reset replaces this and getGroups returns it; this class never adds to it.
   */
  private Vector groups = new Vector();
  
  /**
   * Only the setter and getters below use this; reset leaves it as it is.
   */
  private String mapInstanceKey = null;
  
  private String mapDimension;


  /** {@inheritDoc} 
   * @throws RemoteException */
  public void execute() throws Exception {
    // The precondition is only that workspaceKey is non-null; it does not check whether the key
    // names an existing workspace.
    if(!isReadyToCallExecute())
      throw new RuntimeException("command.not.ready");
  
    try {
        // new Boolean(String) is true only for "true" in any letter case, so a missing property or
        // any other value gives false.
        workspace = ServerWorkspaceFactory.get(workspaceKey);
	drilldown = new Boolean
	  (workspace.getProperty("com.obbelio.map.tools.drilldown.server",
				 "false")).booleanValue();
    }
    catch(Exception e) {
      // Any lookup or parse failure is rethrown as a RemoteException with an empty message,
      // keeping the original exception as the cause.
      throw new RemoteException("", e);
    }  
  }
    
  /**
   * The drilldown flag and mapInstanceKey keep their values here; only execute sets drilldown
   * again.
   */
  public void reset() {
    workspaceKey = null;
    workspace = null;
    groups = new Vector();
  }
  
  public boolean isReadyToCallExecute() {
    return workspaceKey != null;
  }
    
  public Workspace getWorkspace() {
    return workspace;
  }
  
  	/**
	 * return by default the field title of the workspace (workspace.getTitle()) 
	 * @return String
	 */
	public String getTitle() {
		return workspace.getTitle();
	}
	
	public String getDescription() {
		return workspace.getProperty("description");
	}
	
	public String getToolbar(){
    	String theToolbar = "";
	        
	    Geoset geoset = workspace.getGeoset();
	    boolean themeChooser = false;
	    
	    // The loop stops at the first ThemeLayer, since one is enough to add the theme chooser
	    // button.
	    for(int i = 0 ; i < geoset.size() ; i++){
	    	if(geoset.layerAt(i) instanceof ThemeLayer){
	    		themeChooser = true;
	    		break;
	    	}
	    }
	    
	    if(themeChooser) {
		    // The value is not quoted: if the button list is "{Zoom}{Pan}", the result is <param
		    // name=tools value={Zoom}{Pan}{ThemeChooser}>.
		    theToolbar = "<param name=tools value="+ getWorkspaceButtons() + "{ThemeChooser}>";
	    } else {  
	    	theToolbar = "<param name=tools value="+ getWorkspaceButtons() + ">";
	    }
	    
	    return theToolbar;
    }

	
	public String getLogs() throws IOException {
		String stringLogs = "";
		LineNumberReader reader = null;
		// The log is read from <workspacesHome>/<workspace key>/workspace.log.
		String worDir = Tools.getString("workspacesHome") + File.separator + workspace.getKey(); 

		File file = new File(worDir, "workspace.log");

		String s = null;
	    if (file.exists()) {
	    	reader = new LineNumberReader(new FileReader(file));
	    	try {
	    	// The buffer is sized from the file's length in bytes, which is only a starting
	    	// capacity and grows if needed.
	    	StringBuffer sb = new StringBuffer( (int)file.length());

	    	while ((s = reader.readLine()) != null) {
	    		sb.append(s);
	    		// readLine drops line terminators, so each line, the last one included, gets a
	    		// single '\n' back.
	    		sb.append('\n');
	    	}

	    	stringLogs = sb.toString();
	    	} finally {
	    		// The reader is closed in finally, so a read error still releases the file before
	    		// the IOException reaches the caller.
	    		reader.close();
	    	}
	    	
	    } else {
	    	// The fallback text has an HTML line break because the page embeds it as markup.
	    	stringLogs = "Logs are not Available <br> ---";
	    }

		
		return stringLogs;
	}
	
	
	public String getChecked() {
		String isChecked = "";		
		
		// Any value, even an empty one, counts as set; the leading space lets the page put the
		// result straight after the other input attributes.
		if(workspace.getProperty("downloadable") != null) {
			isChecked = " CHECKED";
		}
		
		return isChecked;
    }
	
	public String getPassword() {
		String thePasswordValue = "";
		
		// Returns "" rather than null when no password is set.
		if(workspace.getProperty("password") != null) {
			thePasswordValue = workspace.getProperty("password");
		}
		
		return thePasswordValue;
		
    }
	
    /**
     * Returns the screen resolution. A positive workspace value overrides the
     * use of the actual screen resolution.
     * @return the workspace screen resolution if positive, otherwise the
     * actual screen resolution.
     */
    public int getResolution() {
        int r = workspace.getScreenResolution();
        // For example, a workspace value of 0 or -1 falls back to the screen resolution reported
        // by the toolkit, such as 96.
        r = r > 0 ? r : Toolkit.getDefaultToolkit().getScreenResolution();
        return r;
    }
    
    public Vector getGroups(){
        return groups;
    }
    
    public String getNameView(){
        StringBuffer nameView = new StringBuffer();
        // Indexes are read from 1 up to the first missing description, so with views 1, 2 and 4
        // only 1 and 2 are listed.
        for (int c = 1; workspace.getProperty("named_view." + c +".description") != null; c++){
            nameView.append(workspace.getProperty("named_view." + c +".description") + ", ");
        }
        
        // Removes the trailing ", ": "North, South, " becomes "North, South"; with no views the
        // empty string is returned as is.
        if (nameView.toString().length() > 2){
            return (nameView.toString().substring(0,nameView.length()-2));
        }
        else {
            return nameView.toString();
        }
    }
    
    
    
    public String getWorkspaceButtons(){
		// A workspace-level "list.button" property overrides the global setting of the same name.
		return workspace.getProperty("list.button",Tools.getString("list.button"));
    }
    public String getMapInstanceKey(){
    	return mapInstanceKey;
    }
    public void setMapInstanceKey(String mapInstanceKey){
    	this.mapInstanceKey = mapInstanceKey;
    }
    
    public String getMapInstanceKeyString(){
    	// Needs a non-null key set through setMapInstanceKey first.
    	return mapInstanceKey.toString();
    }
    
    /**
     * Set by execute from the workspace property and read by the page through isDrilldown.
     */
    private boolean drilldown = false;
    
    public boolean isDrilldown() {
	return drilldown;
    }
    
    void setDrilldown(boolean newDrilldown) {
	drilldown = newDrilldown;
    }
    
}
