/*
 * Removes one thematic layer, found by ID, from both the workspace geoset and the MapJ map, then
 * drops its cartographic legend frame. Callers set the map wrapper and layer ID before execute,
 * which reads both; isReadyToCallExecute reports whether both are present.
 */
package com.obbelio.map.tools.themes.server;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.CartographicLegendFrame;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.servlets.Command;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.Theme;

public class RemoveThematicCommand implements Command{
	private MapWrapper mapWrapper = null;
	private String layerID=null;

	public RemoveThematicCommand() {
		super();
	}
	
    public void execute() throws Exception{
        Geoset geoset = mapWrapper.getWorkspace().getGeoset();
        MapJ mapJ = mapWrapper.getMapJ();

        LayerInterface layerI=geoset.findLayerByID(layerID);
        // Only ThemeLayer instances are taken out of the map and geoset; a null or other kind of
        // layer skips this block.
        if (layerI instanceof ThemeLayer)
        {
        		ThemeLayer theme=(ThemeLayer)layerI;
        	
        		// A SymbolTheme is removed as a layer of its own from the MapJ layer list under
        		// the same ID. Any other theme is looked up in its parent FeatureLayer's theme
        		// list, with the parent found by the parent's layer ID turned into a string.
        		if(theme instanceof SymbolTheme) {
        			// If MapJ raises IllegalArgumentException here, it is swallowed, so the geoset
        			// entry is still removed.
        			try {
        				mapJ.getLayers().remove(layerID);
        			} catch (IllegalArgumentException e) {
        				// ignored
        			}
                    geoset.remove(layerI);
        		} else {
                    FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(""+theme.getParent().getLayerID());
                    Theme themeJ=layer.getThemeList().getTheme(""+theme.getLayerID());
        			try {
        				layer.getThemeList().remove(themeJ);
        			} catch (IllegalArgumentException e) {
        				// ignored
        			}
                    geoset.remove(layerI);
        		}
        }
		CartographicLegend cleg = mapWrapper.getWorkspace().getCartographicLegend();
		// This runs for any layer that was found, theme or not, and removes the legend frame that
		// shares its ID if one exists.
		if(cleg!=null && layerI!=null){
			if (cleg.getCartographicFrameByID(layerI.getLayerID())!=null){
				CartographicLegendFrame clf = cleg.getCartographicFrameByID(layerI.getLayerID());
				cleg.remove(clf);
			}
		}
    }//execute

	//@see com.obbelio.servlets.Command#isReadyToCallExecute()
	public boolean isReadyToCallExecute() {
		if (mapWrapper != null && layerID!=null) {
			return true;
		}
		return false;
	}

	//@see com.obbelio.servlets.Command#reset()
	public void reset() {}
	public void setMapWrapper(MapWrapper mapWrapper) {
		this.mapWrapper = mapWrapper;
	}//setMapWrapper	

	public void setLayerID(String layerID) {
		this.layerID = layerID;
	}//setLayerID	

}//RemoveThematicCommand
