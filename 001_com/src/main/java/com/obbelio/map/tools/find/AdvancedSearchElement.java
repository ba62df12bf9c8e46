/*
 * Builds the option lists for a search that spans several map layers and their columns. It uses
 * the workspace bound to the element's map instance key, except in getTableNameSelect, which uses
 * the workspace key. getTableName and getFieldsName walk the workspace geoset and keep only
 * TableLayer entries that ToolConfig reports visible for FindMapToolInfo. They wrap each entry in
 * a Struts LabelValueBean whose label uses the configured alias when one exists. A field option's
 * value is "layerID:index", where the index is a position in the sorted list from getColumnList,
 * so a selection can only be decoded against that same list rebuilt in the same order.
 */
package com.obbelio.map.tools.find;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableColumn;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;

/**
 * Search Element for many data source and many fields.
 */
public class AdvancedSearchElement extends SearchElement  implements Constants{
	
	/**
	 * Every getter below resolves its workspace before touching it; a lookup failure is only
	 * logged, and the getter then returns an empty result.
	 */
	private static final Log log = LogFactory.getLog(AdvancedSearchElement.class);
	/**
	 * Starts null, so the first getFieldsNameSelect call computes it.
	 */
	private String[] fieldsNameSelect = null;
	/**
	 * Starts as an empty array, not null, so getTableNameSelect returns it unchanged unless a
	 * setter has stored null.
	 */
	private String[] tablesNameSelect = new String[0];
	public AdvancedSearchElement() {
		super();
		// Records the runtime class name, so a subclass reports its own name as the search type.
		super.setSearchType(this.getClass().getName());
	}

	/**
	 * Name of data source usable for search criteria selection.
	 * It identifies the layer.
	 * 
	 * @return
	 */
	public Collection getTableName() {
		Collection co = null;
		Workspace wor = null;
		try {
			// If getMapWrapper yields null, the getWorkspace call throws, which the catch below
			// absorbs, leaving wor null.
			MapWrapper mapWrapper = MapStore.getMapWrapper(getMapInstanceKey());
			wor = mapWrapper.getWorkspace();
		} catch(Exception e) {
			log.error("",e);
		}
		co = new LinkedList();
		if(wor == null) {
			return co;
		}
		wor.getTables();
		//add layers
		Geoset geoset = wor.getGeoset();
		String layerName = null;
		String layerID = null;
		for(int c=0 ; c<geoset.size() ; c++) {
			LayerInterface layerI = geoset.layerAt(c);
			if(layerI instanceof TableLayer) {
				layerID = layerI.getLayerID() + "";
				// Layers hidden from the find tool are skipped. For example, layer ID 3 named
				// "Roads" with no alias gives label "Roads" and value "3".
				if(com.obbelio.map.tools.display.ToolConfig.isVisible(layerI.getLayerID(),FindMapToolInfo.class,wor)) {
					layerName = com.obbelio.map.tools.display.ToolConfig.getAlias(layerID, wor);
					if(layerName == null) {
						layerName = layerI.getName();
					}
					co.add(new LabelValueBean(layerName,layerID));
				}
			}
		}
		return co;
	}
	
	public String[] getTableNameSelect() {
		if(tablesNameSelect == null) {
			ArrayList co = null;
			Workspace wor = null;
			try {
				// Resolves the workspace from the stored workspace key rather than from the map
				// instance.
				wor = ServerWorkspaceFactory.get(super.workspaceKey);
			} catch(Exception e) {
				log.error("",e);
			}
			co = new ArrayList();
			if(wor == null) {
				return new String[0];
			}
			wor.getTables();
			//add layers
			Geoset geoset = wor.getGeoset();
			String layerName = null;
			for(int c=0 ; c<geoset.size() ; c++) {
				LayerInterface layerI = geoset.layerAt(c);
				if(layerI instanceof TableLayer) {
					// Collects layer names, not layer IDs as getTableName does.
					layerName = layerI.getName();
					if(com.obbelio.map.tools.display.ToolConfig.isVisible(layerI.getLayerID(),FindMapToolInfo.class, wor)) {
						co.add(layerName);
					}
				}
			}
			
			// Copies the list into an array and caches it, so later calls skip the geoset walk.
			tablesNameSelect = new String[co.size()];
			for(int b=0 ; b<co.size() ; b++) {
				tablesNameSelect[b] = (String)co.get(b);
			}
		}
		return tablesNameSelect;
	}
	
	public String[] getFieldsNameSelect() {
		if(fieldsNameSelect == null) {
			ArrayList arrayList = null;
			Workspace wor = null;
			try {
				MapWrapper mapWrapper = MapStore.getMapWrapper(getMapInstanceKey());
				wor = mapWrapper.getWorkspace();
			} catch(Exception e) {
				log.error("",e);
			}
			arrayList = new ArrayList();
			if(wor == null) {
				return new String[0];
			}
			wor.getGeoset();
			// Caches an empty array, so later calls return it without another workspace lookup.
			fieldsNameSelect = new String[0];
		}

		return fieldsNameSelect;
	}
	
	public void setFieldsName(String[] fieldsName) {
	}

	/**
	 * Writes the same field as setTableNameSelect.
	 */
	public void setTableName(String[] tables) {
		tablesNameSelect = tables;
	}
	

	public void setFieldsNameSelect(String[] fieldsName) {
		fieldsNameSelect = fieldsName;
	}

	public void setTableNameSelect(String[] tables) {
		tablesNameSelect = tables;
	}
	
	
	public Collection getFieldsName() {
		Collection co = null;
		Workspace wor = null;
		MapWrapper mapWrapper = null;
		try {
			// mapWrapper is declared outside the try because getColumnList needs it later.
			mapWrapper = MapStore.getMapWrapper(getMapInstanceKey());
			wor = mapWrapper.getWorkspace();
		} catch(Exception e) {
			log.error("",e);
		}
		co = new LinkedList();
		if(wor == null) {
			return co;
		}
		Geoset geoset = wor.getGeoset();
		
		for(int c=0 ; c<geoset.size() ; c++) {
			// The try is per layer, so a failure on one layer is logged and the loop goes on with
			// the next.
			try {
				LayerInterface layerI = geoset.layerAt(c);
				if(layerI instanceof TableLayer) {
					TableLayer tableLayer = (TableLayer)layerI;
					List<TableColumn> columns = getColumnList(tableLayer, mapWrapper, FindMapToolInfo.class, true);

					//just because we need layerID for TableColumn, and getAlias
                    String layerID = layerI.getLayerID() + "";
					//if layer doesn't have an alias, we keep the real name
					//if layer has an alias, we use it
					String layerName = com.obbelio.map.tools.display.ToolConfig.getAlias(layerID, wor);
					layerName = layerName == null ? layerI.getName() : layerName;
					for (int i = 0; i < columns.size(); i++) {
						String alias = com.obbelio.map.tools.display.ToolConfig.getAlias(columns.get(i).getName(), layerID, wor);
						// For example, layer 7 with alias "Parcels" and a column "OWNER" aliased
						// "Owner" at sorted position 2 gives label "Parcels.Owner" and value
						// "7:2".
						String name = layerName + "." + (alias != null ? alias : columns.get(i).getName());
						// i indexes the filtered, sorted list, not the table's own column
						// position.
						String value = layerID + ":" + i;
						co.add(new LabelValueBean(name, value));
					}
				}
			} catch(Exception e) {
				log.error("",e);
			}
			
		}
		return co;
	}

	/**
	 * Reads the column schema of the MapJ feature layer keyed by the layer ID as text, and skips
	 * MapInfo_ID. When filter is true, it drops columns hidden for clazz, and it drops every
	 * column if the layer itself is hidden. Exceptions from the lookup propagate to the caller.
	 */
	public static List<TableColumn> getColumnList(TableLayer tableLayer, MapWrapper mapWrapper, Class clazz, boolean filter) throws Exception {
		List<TableColumn> columns = new ArrayList<TableColumn>();
		MapJ mapJ = mapWrapper.getMapJ();
//build columnList
            TableInfo tableInfo = ((FeatureLayer) mapJ.getLayers().get(tableLayer.getLayerID() + "")).getTableInfo();
            for (int i = 0; i < tableInfo.getColumnCount(); i++) {
            	// The match is exact and case-sensitive.
            	if (tableInfo.getColumnName(i).equals("MapInfo_ID")) {
            		continue;
            	}
            	if (filter && (
                        !com.obbelio.map.tools.display.ToolConfig.isVisible(tableInfo.getColumnName(i), tableLayer.getLayerID(), clazz, mapWrapper.getWorkspace()) ||
                        !com.obbelio.map.tools.display.ToolConfig.isVisible(tableLayer.getLayerID(), clazz, mapWrapper.getWorkspace()))
                    ) {
            		continue;
            	} else {
                    columns.add(new TableColumn(tableLayer, tableInfo.getColumnName(i), mapWrapper.getWorkspace()));
            	}
            }
            // Sorts ascending by getOrder. For example, orders 5, 1, 3 become 1, 3, 5;
            // Collections.sort is stable, so equal orders keep their table order.
            Collections.sort(columns, new Comparator<TableColumn>() {
                public int compare(TableColumn o1, TableColumn o2) {
                    return o1.getOrder() - o2.getOrder();
                }
            });
            return columns;
	}


}
