package com.obbelio.map.ws;

import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.ThemeList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The LayerFacade provides the interface <code>LayerService</code> to internal objects that
 * work with <code>Workspace</code>, its related objects and <code>MapJ</code>.  This class
 * contains the implementation for the remote web methods.  The methods manipulate the state
 * of the workspace.
 */
public class LayerFacade {
	
	/**
	 * Eager singleton with no per-call state. All map state lives in the MapWrapper looked up by
	 * key.
	 */
	private static LayerFacade instance = new LayerFacade();
	
	public static LayerFacade get() {
		return instance;
	}

	private static final Log log = LogFactory.getLog(MapFacade.class);
	
	private LayerFacade() {
	}

	/**
	 * Applies visibility to a layer or, when no layer has the ID, to a layer group, then to the
	 * matching MapJ layer or theme. Throws on an unknown key or ID. Every exception is logged and
	 * rethrown.
	 */
	public void setVisible(String mapInstanceKey, String layerID, boolean visible) throws Exception {
		log.debug("WebServices, LayerService.setVisible: " + mapInstanceKey + ", " + layerID + ", " + visible);
		
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
		
		if (mapWrapper == null) {
			throw new Exception("mapInstanceKey Invalid");
		}
		
		MapJ mapJ = null;
		try{
			
			Workspace workspace = mapWrapper.getWorkspace();
			
			LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
			
			if (li != null) {				
				li.setVisible(visible);
				
				if (li instanceof TableLayer) {
					TableLayer tableLayer = (TableLayer)li;
						if(tableLayer.isVisible()){
							// Showing a table layer with no status or "Off" picks Global only when
							// the workspace property enables off overrides and an override
							// description exists. Otherwise it picks Graphics.
							if(li.getDisplayStatus()==null ||
								"Off".equals(li.getDisplayStatus())){
								// on global equal if possible
								if("true".equalsIgnoreCase(workspace.getProperty("com.obbelio.map.loader.enable_off_overrides"))&&tableLayer.getOverrideVisualDescription()!=null){
									li.setDisplayStatus("Global");
								}else{
									//otherwise use graphics on the theme
									li.setDisplayStatus("Graphics");
								}
							}
							//else keep what it was, i.e. restore an existing override
						}else{
							// set it!
							if(li.getDisplayStatus()==null){
								// Hiding keeps an existing status so it can be restored on show.
								// Only a null status becomes Off.
								li.setDisplayStatus("Off");
							}
						}
					
				} else {
					log.warn("Layer is not a TableLayer: " + li.getClass());
				}
				
				mapJ = mapWrapper.getMapJ();
				Layers layers = mapJ.getLayers();
				// MapJ layers are named by layer ID. No match means li is a theme, so its parent
				// layer is found and the theme is toggled instead.
				FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID() + "");
				if(layer==null){
					// we do not have a top level layer named that
					// we have a theme
					// get the parent of this layer, this will be the top level layer
					LayerInterface parent = ((ThemeLayer)li).getParent();
					log.debug("Parent layer: " + parent.getName());
					// get the layer that owns this theme
					layer = (FeatureLayer)layers.get(parent.getLayerID() + "");
					// get the theme
					ThemeList tl = layer.getThemeList();
					tl.getTheme(li.getLayerID()+"").setEnabled(visible);
				}
				
				// set enabled state after checking transparency
				WorkspaceLoader.checkTransparentOverride(layer, mapWrapper);
				
				log.debug("Feature layer: " + layer.getName());
				
			} else {
				LayerGroup group = workspace.getGeoset().findLayerGroupByID(layerID);
				if (group == null) {
					throw new Exception("layerID invalid");
				}
				group.setVisible(visible);
				
				// Members are enabled from group.isReallyVisible() rather than from the visible
				// argument.
				group.accept(null, new LayerGroup.GroupVisitor() {
					public void visit(Object context, LayerGroup layerGroup) throws Exception {
					}

					public void visit(Object context, LayerInterface li) throws Exception {
						Layers layers = mapWrapper.getMapJ().getLayers();
						FeatureLayer layer = (FeatureLayer)layers.get(li.getLayerID() + "");
						if(layer==null){	
							// we do not have a top level layer named that
							// we have a theme
							// get the parent of this layer, this will be the top level layer
							LayerInterface parent = ((ThemeLayer)li).getParent();
							log.debug("Parent layer: " + parent.getName());
							layer = (FeatureLayer)layers.get(parent.getLayerID() + "");
							// get the theme
							ThemeList tl = layer.getThemeList();
							//if the group is visible then set the themes enabled otherwise set it disabled
							tl.getTheme(li.getLayerID()+"").setEnabled(group.isReallyVisible());
						} else {
							layer.setEnabled(group.isReallyVisible());
						}
					}
				});
				
			}
			
		}catch(Exception e){
			log.error("Unable to set visibility", e);
			throw e;
		}
		
	}
	
	/**
	 * Turns auto labels on or off for a Labelable layer. Non-labelable layers and layers with a
	 * null label change nothing. The MapJ layer is looked up by the raw layerID.
	 */
	public void setLabelVisibility(String mapInstanceKey, String layerID, boolean visibility) throws Exception {
		log.debug("WebServices, LayerService.setLabelVisibility: " + mapInstanceKey + ", " + layerID + ", " + visibility);
		
		try{	
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
			
			if (mapWrapper == null) {
				throw new Exception("mapInstanceKey Invalid");
			}
			
			MapJ mapJ = mapWrapper.getMapJ();
			Layers layers = mapJ.getLayers();
			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			
			LayerInterface li = geoset.findLayerByID(layerID);
			if (li == null) {			
				throw new Exception("layerID invalid");
			} 
			
			if (li instanceof Labelable) {
				Label label = ((Labelable)li).getLabel();
				if (label != null) {
					label.setAuto(visibility);
				}
				FeatureLayer featureLayer = (FeatureLayer)layers.get(layerID);
				
				if(label!=null)
					featureLayer.setAutoLabel(visibility);
			}
		}catch(Exception e){
			log.error("Unable to set label visibility", e);
			throw e;
		}
					
	}

	public String getCentroid() {
		return "test";
	}
}
