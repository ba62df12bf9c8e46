/*
 * Prepares the search tool editor page by listing the workspace layers that can be searched,
 * together with their columns. The workspace is resolved from the workspaceKey parameter, and each
 * table layer in its geoset is loaded into a fresh MapJ so its geometry type can be checked.
 * Layers of type 1 contribute an entry holding their display name, layer ID and column names. The
 * collected list goes into the "tables" request attribute before forwarding to "default".
 */
package com.obbelio.map.tools.search;

import com.obbelio.map.loader.TabLoaderFactory;
import com.obbelio.map.om.ColumnDefinition;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.JDBCTable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.util.StringUtil;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchMapToolCustomizerInit extends Action
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		// get workspace Key 
		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		// The parameter is decoded and then encoded again, so the factory is always queried with
		// the encoded form of the key.
		String workspaceKey = StringUtil.decode(encodedWorkspaceKey);    
		Workspace workspace = ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
		
		// prepare the mapj for the layer user choice
        MapJ mapj = new MapJ();
        // Ensures the MapJ has application properties holding the workspace before any layer is
        // loaded into it.
        if (mapj.getApplicationProperties() == null)
           mapj.setApplicationProperties(new Properties());

        if (mapj.getApplicationProperties().get("workspace") == null)
           mapj.getApplicationProperties().put("workspace", workspace);
		
        // get layers from workspace
        List<Object> tables = new ArrayList<Object>();
  		Geoset geoset = workspace.getGeoset();
  		for(int i=0; i<geoset.size(); i++)
  		{
  			LayerInterface li = geoset.layerAt(i);
  			List<String> fields = new ArrayList<String>();
  			// Only TableLayer entries are considered. Other layer kinds add nothing to the list.
  			if(li instanceof TableLayer)
  			{
  				Table table = workspace.getTable(li.getName());  			
  				// Each qualifying table is loaded into the same MapJ so its geometry type and
  				// column metadata can be read from the FeatureLayer.
  				FeatureLayer featureLayer = TabLoaderFactory.createTabLoader(table).load(mapj,"");
  				
  				// only layers of geometry type 1
  				int type = MapJUtil.getGeometryType(featureLayer);
  				if(type == 1)
  				{
  					// JDBC tables list raw column names from the loaded layer's TableInfo. Other
  					// tables use MapInfo column definitions mapped through configured aliases.
  					if(table instanceof JDBCTable)
  					{
  						// get all columns for selected layer
  						TableInfo ti = featureLayer.getTableInfo();
  		                for(int j=0; j<ti.getColumnCount(); j++)
  		                	fields.add(ti.getColumnName(j));
  					}
  					else
  					{
  						// get all columns for selected layer
  						ColumnDefinition[] cds = table.getMapInfoTable().getColumnsDefinition();
  		                for(int n=0; n<cds.length; n++)
  		                {
  		                	String colAlias = ToolConfig.getAlias(cds[n].getName(), li.getLayerID(), workspace);
  		                	// A column without an alias keeps its own name.
  		                	fields.add(colAlias != null ? colAlias : cds[n].getName());
  		                }   						
  					}
	
  					List<String> tableArr = new ArrayList<String>();
  	                String tableAlias = ToolConfig.getAlias(li.getLayerID(), workspace);
  	                // Each entry is Object[]{[display name, layer ID as text], column list}, for
  	                // example {["Stores", "7"], ["NAME", "CITY"]}.
  	                tableArr.add(tableAlias!= null ? tableAlias : li.getName()); // table name
  	                tableArr.add(String.valueOf(li.getLayerID()));
  	                Object[] tableObj = new Object[]{
	        			tableArr,
	        			fields
	        		};
  	                tables.add(tableObj);
			    }
		    }
  		}
  		// The editor view reads this list. It is empty when no layer passes the type check.
  		request.setAttribute("tables", tables);
  		
	    MapToolInfo mapToolInfo = new SearchMapToolInfo();
	    mapToolInfo.getClass().getName();

		// return to mapping 
		return mapping.findForward("default");
	}
}
