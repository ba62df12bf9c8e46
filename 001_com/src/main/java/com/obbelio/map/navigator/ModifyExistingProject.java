package com.obbelio.map.navigator;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.session.SaveListener;
import com.obbelio.util.StringUtil;

import java.io.File;
import java.util.Enumeration;

/**
 * Listens to the beginning and end of the save of an existing project to
 * update the workspace key, its properties, its title and its date.
 */
public class ModifyExistingProject implements SaveListener {

	public ModifyExistingProject() {
	}
	
	/**
	 * When the key of the workspace does not match its folder name, set the
	 * key from the folder name, clear the properties and take the title of
	 * the workspace of that key.
	 */
	public boolean beginSave(MapWrapper mapWrapper) throws Exception {
		
		Workspace workspace = mapWrapper.getWorkspace();
		
		// appeler la méthode qui va modifier le nom (key) utilisé du workspace
		// et le titre.
		String key = StringUtil.encode(
				new File(workspace.getPath()).getName());
		if (!key.equals(workspace.getKey())) {
			Workspace workspaceExisting = 
				ServerWorkspaceFactory.create(key);
			workspace.setKey(key);
			workspace.getProperties().setWorkspaceKey(key);
		
			Enumeration en = workspace.getProperties().propertyNames();
			while (en.hasMoreElements()) {
				String propName = (String)en.nextElement();
				workspace.getProperties().removeProperty(propName);
			}
		
			workspace.setTitle(workspaceExisting.getTitle());
			workspace.saveProperties();
		}
		return true;
	}
	
	/**
	 * Update the date value and free the workspace of memory.
	 */
	public boolean endSave(MapWrapper mapWrapper) throws Exception {
		
		Workspace workspace = mapWrapper.getWorkspace();
		workspace.setProperty("date", System.currentTimeMillis()+"");
		workspace.saveProperties();
		
		ServerWorkspaceFactory.freeWorkspaceOfMemory(
			mapWrapper.getWorkspace().getKey());
		return true;
	}
}
