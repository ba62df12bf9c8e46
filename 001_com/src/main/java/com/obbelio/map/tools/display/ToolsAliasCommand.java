package com.obbelio.map.tools.display;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PersistentTable;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class ToolsAliasCommand
 * 
 * Description : Save table and column aliases in the table metadata.
 * 
 */
public class ToolsAliasCommand
{
	private static final Log log = LogFactory.getLog(ToolsAliasCommand.class);
	String workspaceKey = null;
	Map map = null;
	
	public boolean saveAlias(Map map, String workspaceKey)
	{
		setMap(map);
		setWorkSpaceKey(workspaceKey);

		return parseParameters();
	}
	
	// Parse request of alias table and column
	private boolean parseParameters()
	{
		StringTokenizer st;
		String layerId = "";
		String attName = "";
		String key="";
		String value = "";
		int failures = 0;

		HashMap mapOfAlias = new HashMap();
		HashMap mapOfAliasAtt = new HashMap();
		StringBuffer stringParamAliasAtt = new StringBuffer();

		Set keySet = map.keySet();
		Iterator it = keySet.iterator();   

		while (it.hasNext()) // Check all parameters
		{
			key = (String) it.next();
			value = (String) map.get(key);

			// The key only has to contain "aliasTable" somewhere, so this branch is tested first.
			// Its second dot-separated token is the layer id, e.g. "aliasTable.12" gives layer
			// "12".
			if (key.indexOf("aliasTable") != -1) // Alias is a table layer					
			{
				st = new StringTokenizer(key,".");
				st.nextElement(); 
				layerId =(String) st.nextElement();
				// The table alias is stored as the metadata citation title of the layer's table.
				key = "\\Identification\\Citation\\Citation Information\\Title";

				if (!value.equals(""))
					value = value.trim();

				try
				{
					// A failure for one entry is logged and counted, and the loop goes on with the
					// remaining keys.
					writeAlias(layerId, key, value);
				}
				catch (Exception e)
				{			
					log.error(e);
					failures++;
				} 
				
			}
			else if (key.indexOf("aliasColumn") != -1) // Alias is a column layer	
			{
				// The expected form is "aliasColumn.<layerId>.<column>", e.g.
				// "aliasColumn.12.NAME" labels column NAME of layer 12. Only the third token is
				// taken as the column name.
				st = new StringTokenizer(key,".");
				String attKey = key;
				st.nextElement(); 
				layerId =(String) st.nextElement();
				attName =(String) st.nextElement();
				key = "\\Entity and Attribute Information\\" + attName + "\\Attribute Label";
				
				value = value.trim();
				
				try
				{
					writeAlias(layerId, key, value);
				}
				catch (Exception e)
				{			
					log.error(e);
					failures++;
				} 	
			}
		}

		return failures == 0;
	}

	/**
	 * Modifies aliases. It writes a table or column alias into the metadata
	 * of the layer's table and saves it
	 * 
	 * 
	 * @param layerId -
	 *            id of layer to set alias of
	 * @param key -
	 *            key of value to change
	 * @param value -
	 *            value to change to 
	 */

	public boolean writeAlias(String layerId, String key, String value ) throws Exception
	{
		LayerInterface li = null;
		// Nothing is written when the id does not resolve to a TableLayer, e.g. a theme layer.
		li = ServerWorkspaceFactory.get(workspaceKey).getGeoset().findLayerByID(layerId); // setting the layer 
		
		if (!(li instanceof TableLayer))
			return false;
		
		Workspace workspace = ServerWorkspaceFactory.get(workspaceKey);
		TableLayer tableLayer = (TableLayer)workspace.getGeoset().findLayerByID(layerId);
		Table table = workspace.getTable(tableLayer.getName());
		table.getMetadata().add(key, value);
		
		// The metadata change is written only for a PersistentTable, and the return value reports
		// whether that happened.
		if(table instanceof PersistentTable)
		{
			((PersistentTable)table).write();
			return true;
		}
		else
		{			
			return false;
		}
	}
	
	public void setMap(Map map)
	{
		this.map = map;
	}

	public void setWorkSpaceKey(String workspaceKey)
	{
		this.workspaceKey = workspaceKey;
	}
}
