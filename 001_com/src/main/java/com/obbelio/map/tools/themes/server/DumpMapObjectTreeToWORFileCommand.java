/*
 * Writes the map wrapper's current workspace out as a WOR file through WORWriter. The file is
 * named MEQThematic.wor and goes in the directory given by the workspace path. Only the map
 * wrapper must be set before execute.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.writer.wor.WORWriter;
import com.obbelio.servlets.Command;

import java.io.File;
import java.io.FileWriter;

/**
 * Writes the current workspace to a MEQThematic.wor file in the workspace path.
 */
public class DumpMapObjectTreeToWORFileCommand implements Command 
{	
	public void execute() throws Exception 
	{
		Workspace workspace = mapWrapper.getWorkspace();
		String path = workspace.getPath();
		File newWOR = new File(path);
		// The file name is fixed, so each run replaces the previous dump in that directory.
		newWOR = new File(newWOR, "MEQThematic.wor");
		WORWriter worWriter = new WORWriter(workspace);
		worWriter.write(new FileWriter(newWOR));			
	}	

	public boolean isReadyToCallExecute() {
		if (mapWrapper == null) {return false;}
		return true;
	}

	public void reset() {} //no reset

	// attributes
	private MapWrapper mapWrapper = null;
	
	// APIs
	public void setMapWrapper(MapWrapper mapWrapper) 
	{
		this.mapWrapper = mapWrapper;
	}
}
