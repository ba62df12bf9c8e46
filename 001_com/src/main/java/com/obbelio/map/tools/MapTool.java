package com.obbelio.map.tools;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;

import java.security.Principal;

/**
 * <p>Map tool can be used to interact with the map.</p>
 * <p><b>This interface is public, to be seen by client code.</b><br></p>
 *
 * @see AbstractMapTool
 */
public interface MapTool {
	/**
	 * get the group name
	 */
	public String getGroup();
	/**
	 * set the group name
	 */
	public void setGroup(String group);
	
	/**
	 * Get JS file names to be included in parent tool 
	 * @return array of javaScript files to include
	 */
	public String[] getJavaScriptFilePaths();
	
	/**
	 * get the name to give to the corresponding OpenLayers control
	 */
	public String getOLControlName();
	
	/**
	 * get the init Object (in JSON format) for OL control creation
	 */
	public String getOLControlInitObject();
	
	/**
	 * Get the Info of current tool
	 */
	public MapToolInfo getMapToolInfo();

	/**
	 * Set the Info of current tool
	 */
	public void setMapToolInfo(MapToolInfo mapToolInfo);

	/**
	 * Set the workspace attached to current tool
	 */
	public void setWorkspace(Workspace workspace);

	/**
	 * Get the workspace corresponding to current tool
	 */
	public Workspace getWorkspace();
	
	/**
	 * Set the map wrapper corresponding to current tool
	 * @param mapWrapper
	 */
	public void setMapWrapper(MapWrapper mapWrapper);
	
	/**
	 * Get the map wrapper corresponding to current tool
	 * @return MapWrapper
	 */
	public MapWrapper getMapWrapper();

	/**
	 * Set the caller (if any) corresponding to current tool
	 */
	public void setCaller(Principal caller);
	
	/**
	 * Get the caller
	 * @return Principal
	 */
	public Principal getCaller();
	

}
