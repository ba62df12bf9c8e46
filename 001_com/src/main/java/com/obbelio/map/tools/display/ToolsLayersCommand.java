package com.obbelio.map.tools.display;

import java.util.HashMap;
import java.util.Map;

/**
 * Class ToolsLayersCommand 
 *   Description : Saves layer properties and aliases.
 */

public class ToolsLayersCommand
{
	// Save the properties of each layer that are at off status
	public void disableProperties(Map map, String workspaceKey) 
	{
		// Each call builds its own ToolsPropertiesCommand, and no state is kept between calls.
		ToolsPropertiesCommand toolsPropertiesCommand = new ToolsPropertiesCommand();
		toolsPropertiesCommand.disableProperties(map, workspaceKey);
	}
	
	// Save status of the properties of each layer
	public void updateProperties(Map map, String workspaceKey) 
	{
		ToolsPropertiesCommand toolsPropertiesCommand = new ToolsPropertiesCommand();
		toolsPropertiesCommand.saveProperties(map, workspaceKey);
	}
	
	// Save table and column alias in the table metadata
	public void updateAlias(Map map, String workspaceKey) 
	{
		ToolsAliasCommand toolsAliasCommand = new ToolsAliasCommand();
		// The map must be a HashMap, or this cast throws ClassCastException.
		toolsAliasCommand.saveAlias((HashMap)map, workspaceKey);	
	}  
}
