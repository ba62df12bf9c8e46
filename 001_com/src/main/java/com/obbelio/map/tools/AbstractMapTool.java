package com.obbelio.map.tools;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Iterator;

 /**
  * Abstract Map Tool can be used as base class by tool developers.  <b>This class is public, to be seen by client code.</b><br>
  */
public abstract class AbstractMapTool implements MapTool{

	String group;
	MapToolInfo mapToolInfo;
	Workspace workspace;
	MapWrapper mapWrapper;
	private Principal caller;

	public String[] getJavaScriptFilePaths() {
		return null;
	}
	
	public String getGroup() {
		return group;
	}
	
	public void setGroup(String group) {
		this.group = group;
	}
	
	public MapToolInfo getMapToolInfo() {
		return this.mapToolInfo;		
	}

	public void setMapToolInfo(MapToolInfo mapToolInfo) {
		this.mapToolInfo = mapToolInfo;
	}

	public void setWorkspace(Workspace workspace) {
		this.workspace = workspace;
	}

	public Workspace getWorkspace() {
		return this.workspace;		
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public MapWrapper getMapWrapper() {
		return this.mapWrapper;		
	}

	public String getOLControlName() {
		return null;
	}

	public String getOLControlInitObject() {
		return null;
	}
	
	/**
	 * Returns an ArrayList with "selectable layers"
	 * Takes in account:<ul>
	 *  <li>if layer is visible</li> 
	 *  <li>if layer is selectable</li>
	 *  <li>if layer is displayable at current zoom level</li>
	 *  <li>if layer is visible in the layers dialog configuration</li>
	 * </ul>
	 *  
	 * @return ArrayList with the selectable table layers
	 * @throws Exception
	 */
	public ArrayList getSelectableLayers() throws Exception {
		// Keeps table layers in geoset order that pass every filter: visible, shown in the layers
		// dialog configuration, selectable, and in zoom range. An empty geoset gives an empty
		// list.
		ArrayList selectableLayers = new ArrayList();
		new ToolConfig();
		Geoset g = workspace.getGeoset();
		LayerInterface li;
		MapJ mapJ = this.mapWrapper.getMapJ();

		for(int i=0;i<g.size();i++) {
			li  = g.layerAt(i);
			if(li instanceof TableLayer) {
				if(li.isVisible()) {
					if (ToolConfig.isVisible(li.getLayerID(), LayersDialogMapToolInfo.class, workspace)) {
						if (((TableLayer)li).isSelectable()) {
							if (li.isZoomLayer()) {
								// The MapJ layer is looked up by the layer ID turned into a
								// string, and the result is cast to FeatureLayer.
								FeatureLayer layer = 
									(FeatureLayer)mapJ.getLayers().get(li.getLayerID()+"");
								boolean visible = true;
								// Both bounds are inclusive. For example, with min 1000, max 5000
								// and zoom 5000, the layer is kept.
								visible = 
									layer.getMinZoom().getScalarValue() <= mapJ.getZoom() && 
									layer.getMaxZoom().getScalarValue() >= mapJ.getZoom();
								if (visible) {
									selectableLayers.add(li);
								}
							} else {
								// Layers without a zoom range are selectable at any zoom.
								selectableLayers.add(li);
							}
						}
					}
				}
			}
		}
		return selectableLayers;
	}
	
	/**
	 * Builds a script literal like [{id:3,name:'Roads'},{id:7,name:'O\'Hare'}]. An empty list
	 * gives "", not "[]".
	 */
	public String convertSelectableLayersToJSON (ArrayList selectableLayers) {
		LayerInterface li;
		ToolConfig toolConfig = new ToolConfig();
		String sLayersJSON = "";
		
		if (selectableLayers.size() > 0) {
			sLayersJSON += "[";
			String name;
			String sComma = "";
			Iterator it;
			
			it = selectableLayers.iterator();
			
			while(it.hasNext()) {
				li = (LayerInterface) it.next();
				name = toolConfig.getAlias(li.getLayerID(), workspace);
				// A null or empty alias falls back to the layer name.
				if (name == null || "".equals(name)) {
					name = li.getName();
				}
				// escape the name for the single-quoted script literal
				if (name != null) {
					// Backslashes are doubled first. Otherwise the backslash added before each
					// quote would be doubled again.
					name = name.replace("\\", "\\\\").replace("'", "\\'");
				}
				// sComma is empty for the first entry, so there is no leading comma.
				sLayersJSON += sComma;
				sLayersJSON +="{id:"+li.getLayerID()+",name:'" + name + "'}";
				sComma = ",";
			}
			sLayersJSON += "]";
		}
		
		return sLayersJSON;
	}

	public String getSelectableLayersInJSON() throws Exception {
		ArrayList selectableLayers = getSelectableLayers();
		return convertSelectableLayersToJSON(selectableLayers);
	}

	public void setCaller(Principal caller) {
		this.caller = caller;
	}

	public Principal getCaller() {
		return this.caller;
	}

}
