/*
 * Applies layer settings, given as numbered properties ("layer.N.ID", ".visible", ".selectable",
 * ".autolabel"), to the workspace geoset and then mirrors them onto the MapJ feature layers and
 * their themes. Callers set the map wrapper and the properties before calling execute. execute
 * checks that the property indices match the geoset size, then reorders and updates the geoset,
 * then pushes its flags and order into MapJ. The mapWrapper and layersProperties fields are the
 * state every step reads.
 */
package com.obbelio.map.server;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class UpdateLayersCommand implements Command, ServerProtocolString{
	
	private MapWrapper mapWrapper = null;

	private Properties layersProperties = null;

	private boolean debug = true;

	/** 
	 * The override theme used to hide the layers from the MapJ layer.
	 */
	private static final String OVERRIDE_THEME_NAME_TO_HIDE_LAYERS = "skldfhjlsf989ahfn";
	
	/**
	 * Counts consecutive "layer.i.ID" entries from index 0 and stops at the first gap, so IDs at
	 * 0, 1 and 3 count as 2. It returns true only when that count equals the geoset size; it does
	 * not check that the IDs exist in the geoset.
	 */
	public boolean isReadyToCallExecute() {
		if (mapWrapper == null || layersProperties == null) {
			return false;
		}

		int i = 0;

		String layerID;
		for (i = 0; (layerID = layersProperties.getProperty("layer." + i + "."
				+ "ID")) != null; i++) {
		}

		if (i != mapWrapper.getWorkspace().getGeoset().size()) {
			return false;
		}

		return true;
	}

	public void reset() {
	}

	/**
	 * The order of these calls matters: the MapJ updates read the visibility, selectability and
	 * label flags and the order that the first two calls write into the geoset.
	 */
	public void execute() throws Exception {
		if (!isReadyToCallExecute()) {
			throw new RuntimeException("NotReadyToExecute");
		}

		long t = System.currentTimeMillis();
		updateLayerInterfaceOrder(layersProperties);
		updateLayerInterfaceAttributes(layersProperties);
		updateMapJLayerAttributes(mapWrapper.getWorkspace().getGeoset());
		updateMapJLayerOrder(mapWrapper.getWorkspace().getGeoset(), mapWrapper
				.getMapJ().getLayers());
	}

	/**
	 * Each listed layer is removed and appended, so the listed layers end up last, in property
	 * order; for example, geoset [A,B,C] with properties B, A becomes [A,C,B] and then [C,B,A].
	 */
	public void updateLayerInterfaceOrder(Properties p) {
		Geoset layers = mapWrapper.getWorkspace().getGeoset();
		int i;
		String layerID;
		for (i = 0; (layerID = p.getProperty("layer." + i + "."
				+ "ID")) != null; i++) {
			LayerInterface layerI = layers.findLayerByID(layerID);
			layers.remove(layerI);
			layers.add(layerI);
		}
	} 

	public void updateLayerInterfaceAttributes(Properties p) {
		int i;
		String layerID;
		for (i = 0; (layerID = p.getProperty("layer." + i + "." + "ID")) != null; i++) {
			LayerInterface layerI = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
			// The Boolean string constructor yields true only for "true", ignoring case, so a
			// missing or other value gives false.
			boolean visible = new Boolean(p.getProperty("layer." + i + "." + "visible")).booleanValue();
			boolean selectable = new Boolean(p.getProperty("layer." + i + "." + "selectable")).booleanValue();
			boolean labelVisible = new Boolean(p.getProperty("layer." + i + "." + "autolabel")).booleanValue();
			
			layerI.setVisible(visible);
			// Only table layers carry label and selectable settings; other layers get only their
			// visibility.
			if (layerI instanceof TableLayer) {
				Label label = ((TableLayer) layerI).getLabel();
				
				if (label != null) {
					label.setVisibility(labelVisible);
					// The autolabel flag drives both the label's visibility and its auto setting.
					label.setAuto(labelVisible);
				}
				((TableLayer) layerI).setSelectable(selectable);
			}
			
		} 
	} 

	/**
	 * Matches each MapJ layer to the geoset layer whose ID equals the MapJ layer name.
	 */
	public void updateMapJLayerAttributes(Geoset geoset) throws Exception {
		MapJ mapJ = mapWrapper.getMapJ();
		double z = mapJ.getZoom();
		Layers layers = mapJ.getLayers();
		for (int i = 0; i < layers.size(); i++) {
			
			FeatureLayer layer = (FeatureLayer)(Object)layers.get(i);
			LayerInterface layerI = geoset.findLayerByID(layer.getName());

			// Non-table layers keep "Graphic", so the override check below never applies to them.
			String displayStatus = "Graphic";
			
			if (layerI == null) {
				// The first MapJ layer without a geoset match ends the loop, so the layers after
				// it keep their current state.
				break;
			}
			
			if (layerI instanceof TableLayer) {
				layer.setSelectable(((TableLayer) layerI).isSelectable());
				Label label = ((TableLayer) layerI).getLabel();
				if (label != null) {
					layer.setAutoLabel(((TableLayer) layerI).getLabel().getAuto());
				}
				displayStatus = layerI.getDisplayStatus();
			}
			ThemeList tl = layer.getThemeList();
			
			if (tl.size() > 0) {

				// Starts from the layer's own visibility and becomes true if any theme that
				// matches a visible geoset layer is found. A hidden layer with a visible child
				// theme therefore stays enabled.
				boolean layerVisibility = layerI.isVisible();

				for (int j = 0; j < tl.size(); j++) {
					Theme theme = (Theme)tl.elementAt(j);
					layerI = geoset.findLayerByID(theme.getName());
					if (layerI != null) {
						theme.setEnabled(layerI.isVisible());
						if (layerI.isVisible()) {
							layerVisibility = true;
						}
												
					}	
				    if (theme instanceof OverrideTheme 
				    	&& theme.getName().equals("globaloverride564729001q")	
				    	&& !displayStatus.equals("Graphic")) { 
						theme.setEnabled(layerVisibility);
					}					
				}				
				layer.setEnabled(layerVisibility);
			} else {
				layer.setEnabled(layerI.isVisible());
			}
		} 
	} 

	/**
	 * Walks the geoset in order and moves each MapJ layer named by a layer ID to the next
	 * destination slot. The matched MapJ layers end up first, in geoset order, and any others end
	 * up after them.
	 */
	public void updateMapJLayerOrder(Geoset geoset, Layers mapJLayers)
			throws Exception {
		
		int mapJLayerDest = 0;
		int insertThemePosition = 0;
		for (int i = 0; i < geoset.size(); i++) {
			LayerInterface layerI = geoset.layerAt(i);
			int layerID = layerI.getLayerID();
			FeatureLayer mapJLayer = (FeatureLayer)(Object)mapJLayers.get(layerID + "");
			if (mapJLayer != null) {
				insertThemePosition = 0;
				int pos = mapJLayers.indexOf(layerID + "");
				mapJLayers.move(pos, mapJLayerDest);
				mapJLayerDest++;
				String mapJLayerID = mapJLayer.getName();
				// The themes are reordered only after their layer has been placed.
				reorderBaseThemes(mapJLayer.getThemeList(), mapJLayerID, mapJLayer);
			}
		} 
	} 

	private void reorderBaseThemes(ThemeList tl, String mapJLayerID, FeatureLayer layer) throws Exception  { 
			if (tl.size() == 0) {
				return;
			}

			Geoset geoset = mapWrapper.getWorkspace().getGeoset();
			LayerInterface parent = geoset.findLayerByID(mapJLayerID);
			
			if (parent == null) {
				return;
			}
			
			// Move the child themes of this layer to the end, in geoset order, skipping symbol themes
			for (int i = 0; i < geoset.size(); i++) {
				// Child themes of this parent, other than symbol themes, are moved to the end in
				// turn, so they end up in geoset order after the unmatched themes.
				if (geoset.getParentLayerID(geoset.layerAt(i)) == parent.getLayerID()) {
					if (!(geoset.layerAt(i) instanceof SymbolTheme)) { 
						Theme theme = tl.getTheme(geoset.layerAt(i).getLayerID() + "");
						if (theme != null) {
							tl.remove(theme);
							tl.add(theme);
						}
					}
				}
			}
			
			moveOverridesOnTop(tl, parent);
			
		} 
	
	/**
	 * Works on a snapshot of the themes so that tl can be reordered while iterating. The first
	 * pass moves only the first override outside the three named ones to the end. The second pass
	 * moves each of the three named overrides to the end in their snapshot order, which leaves
	 * them after the general override.
	 */
	private void moveOverridesOnTop(ThemeList tl, LayerInterface parent)	{
			Iterator iterator = tl.iterator();
			//We need to do it like this because we need to 
			//change the tl while we loop. If we change tl
			//directly, we will be in trouble.
			List themeList = new LinkedList();
			
			while (iterator.hasNext()) {
				themeList.add(iterator.next());
			}
			
			//Move the first general override on top of the ThemeList.
			iterator = themeList.iterator();
			while (iterator.hasNext()) {
				
				Theme mTheme = (Theme) iterator.next();
				if (mTheme instanceof OverrideTheme) {
					if(mTheme.getName().equals("override0986325") 
							|| mTheme.getName().equals("overrideMin9876352")
							|| mTheme.getName().equals("overrideMax075423")) {
						continue;
					}
					tl.remove(mTheme);
					tl.add(mTheme);
					break;
				}
			}
			

			//Move layer hiding overrides on top of ThemeList after modifying
			//their enabled state.
			iterator = themeList.iterator();
			while (iterator.hasNext()) {
				Theme mTheme = (Theme) iterator.next();
				if (mTheme instanceof OverrideTheme) {
					if (!mTheme.getName().equals("override0986325")
							&& !mTheme.getName().equals("overrideMin9876352")
							&& !mTheme.getName().equals("overrideMax075423")) {
						continue;
					}
					
				    if (mTheme.getName().equals("override0986325")) {
						
						//The enabled state of this override is the opposite
						//of the parent table layer.					
						mTheme.setEnabled(!parent.isVisible());
				    }
				    tl.remove(mTheme);
					tl.add(mTheme);
				}
			}
	}

	/**
	 * Must be set before execute; while it is null, isReadyToCallExecute returns false.
	 */
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}

	public void setLayersProperties(Properties prop) {
		this.layersProperties = prop;
	}

}
