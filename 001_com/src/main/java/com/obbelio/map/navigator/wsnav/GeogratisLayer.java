/*
 * Builds the Geogratis base-layer settings from workspace properties: layer type, active,
 * transparent, transparency, toporama and default. Each one falls back to its constant default
 * when the property is absent. It then stores how many layer types are enabled.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Workspace;

public class GeogratisLayer extends BaseLayer {
	
	
	public static String TYPE_TOPORAMA = "toporama";
	
	
	public static String WORKSPACE_PROPERTY_ACTIVE = "display.layer.geogratis.active";
	public static String WORKSPACE_PROPERTY_ACTIVE_DEFAULT = "false";
	
	public static String WORKSPACE_PROPERTY_LAYER_TOPORAMA = "display.layer.geogratis.toporama";
	public static String WORKSPACE_PROPERTY_LAYER_TOPORAMA_DEFAULT = "true";
	
	
	protected boolean toporama;

	
	public GeogratisLayer(Workspace workspace) throws Exception{
		
		this.setBaseLayerType(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TYPE, WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT));
		
		this.setActive(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_ACTIVE, WORKSPACE_PROPERTY_ACTIVE_DEFAULT)).booleanValue());
		this.setTransparent(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENT, WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT)).booleanValue());
		// The transparency text must parse as an integer. Otherwise the NumberFormatException
		// escapes the constructor.
		this.setTransparency(new Integer(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENCY, WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT)).intValue());
		
		this.setToporama(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TOPORAMA, WORKSPACE_PROPERTY_LAYER_TOPORAMA_DEFAULT)).booleanValue());
		this.setDefault(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_DEFAULT, WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT));
		
		// Runs last because it reads the toporama flag set just above.
		calculateTypesCount();
	}

	
	public boolean isToporama() {
		return toporama;
	}

	public void setToporama(boolean toporama) {
		this.toporama = toporama;
	}

	
	/**
	 * Toporama is the only type counted here, so the count is 0 or 1.
	 */
	public void calculateTypesCount(){
		int n = 0;
		
		if(this.isToporama()){
			n++;
		}

		this.setTypeCount(n);
	}
}
