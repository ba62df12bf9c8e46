/*
 * Collects the layers of a workspace's geoset and answers per-index questions about them for a
 * layer list. execute takes the workspace from a set MapWrapper or, otherwise, from the factory by
 * key. It appends each layer in geoset order to layers without clearing it, so running execute
 * twice lists every layer twice. isSelectionLayer, isQueryLayer, getName, getParentName and
 * getThemeTitle reach the workspace through mapWrapper, so they need setMapWrapper to have been
 * called.
 */
package com.obbelio.map.edit;

import com.obbelio.map.loader.ThematicBuilder;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.QueryTable;
import com.obbelio.map.om.SelectionTable;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.AbstractWorkspaceEditorCommand;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.servlets.Command;

import java.rmi.RemoteException;
import java.util.Locale;
import java.util.Vector;

public class LayersManagerCommand extends AbstractWorkspaceEditorCommand implements Command {
	/**
	 * LayerInterface entries in geoset order. The index passed to every accessor is a position in
	 * this list.
	 */
	private Vector layers=new Vector() ;
	private String mapInstanceKey=null;
	private MapWrapper mapWrapper=null;
	
	public void execute() throws Exception {
		Geoset LI;
		try {	
			if(mapWrapper!=null)//from a Display Session
				workspace=mapWrapper.getWorkspace();
			else //from an Edition Session
				workspace=ServerWorkspaceFactory.get(workspaceKey);
			
			LI=workspace.getGeoset();
			
			for(int i=0;i<LI.size();i++){
				layers.addElement(LI.layerAt(i));
			}

		} catch (Throwable e) {
			// Any failure, including a lookup by a null key, leaves as a RemoteException with the
			// cause attached.
			throw new RemoteException("LayersManagerCommand.execute",e);
		}
	}

	
	/**
	 * Only a key counts as ready. A MapWrapper alone does not, even though execute can run from
	 * it.
	 */
	public boolean isReadyToCallExecute() {
		if(workspaceKey!=null)
			return true;
		
		return false;
    }


	public int getTablesCount(){
		return layers.size();
	}

	
	public String getLayerID(int index){
		return ((LayerInterface)layers.elementAt(index)).getLayerID()+"";
	}
	
	public boolean isTable(int index){
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		if(li instanceof TableLayer)
			return true;
		
		return false;
	}


	/**
	 * A table layer counts as a selection layer when the workspace table of the same name is a
	 * SelectionTable. isQueryLayer applies the same test with QueryTable.
	 */
	public boolean isSelectionLayer(int index){
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		if(li instanceof TableLayer){
			if (mapWrapper.getWorkspace().getTable(li.getName()) instanceof SelectionTable){
				return true;
			}
		}
		return false;
	}
	public boolean isQueryLayer(int index){
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		if(li instanceof TableLayer){
			if (mapWrapper.getWorkspace().getTable(li.getName()) instanceof QueryTable){
				return true;
			}	
		}
		return false;
	}

	public String getName(int index){
		// An alias that is null or empty falls back to the layer's own name.
		String alias=ToolConfig.getAlias(((LayerInterface)layers.elementAt(index)).getLayerID(),getMapWrapper().getWorkspace());	
		if(alias!=null && alias.length()>0){
			return alias;
		}else{
			return ((LayerInterface)layers.elementAt(index)).getName();
		}
	}

	public String getParentName(int index){
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		if(li instanceof ThemeLayer){
			// The parent is found by ID through the geoset. Non-theme layers give null.
			int parentId=mapWrapper.getWorkspace().getGeoset().getParentLayerID(li);
			return mapWrapper.getWorkspace().getGeoset().findLayerByID(parentId).getName();			
		}else{
			return null; 
		}
	}
	public String getThemeTitle(int index)throws CloneNotSupportedException{
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		// Here any non-null alias wins, even an empty one, unlike getName.
		String alias=ToolConfig.getAlias(li.getLayerID(),getMapWrapper().getWorkspace());	
		if(alias!=null)
			return alias;
		if(li instanceof ThemeLayer){
			ThemeLayer theme=(ThemeLayer)li;
			// Theme names are built with the Locale stored under the wrapper's "preferredLocale"
			// attribute.
			return ThematicBuilder.getThemeName(theme,(Locale)mapWrapper.getAttribute("preferredLocale"), mapWrapper.getWorkspace());
		}else{
			return null;
		}
	}

	public boolean isSelectionTheme(int index){
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		return (li instanceof SelectionTheme);
	}

	public boolean isEditable(int index){
		// every layer is treated as editable
		return true;
	}

	public boolean isThematic(int index) {
		LayerInterface li=(LayerInterface)layers.elementAt(index);
		return (li instanceof ThemeLayer);
	}

	public void setMapInstanceKey(String key) {
		mapInstanceKey = key;
	}

	public String getMapInstanceKey() {
		return mapInstanceKey;
	}

	public MapWrapper getMapWrapper() {
		return mapWrapper;
	}

	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}
}
