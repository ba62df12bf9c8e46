/*
 * Builds the display settings for a tiled Google base layer from a workspace's properties, each
 * read with a string default and parsed as needed. The constructor fills the base-layer settings,
 * the five imagery-type switches, the type and key supplied by GoogleUtils, visibility and the
 * Street View flag, then counts the enabled types. getTypeCount recounts on every call, so
 * switches changed through setters after construction are reflected.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.tools.streetview.StreetViewMapToolInfo;
import com.obbelio.map.util.GoogleUtils;

public class GoogleLayer extends BaseLayer {
		
	
	public static final int TRANSPARENCY_DEFAULT = 50;
	
	/**
	 * Names of the five imagery types, matching the five switches counted by calculateTypesCount.
	 */
	public static String TYPE_MAP = "map";
	public static String TYPE_SATELLITE = "satellite";
	public static String TYPE_HYBRID = "hybrid";
	public static String TYPE_TERRAIN = "terrain";
	public static String TYPE_EARTH = "earth";
	
	public static String WORKSPACE_PROPERTY_BACKGROUND_TYPE = "google.backgroundType";
	public static String WORKSPACE_PROPERTY_KML_PRIVATE_TOKEN = "google.kml.private.token";
	public static String WORKSPACE_PROPERTY_EMBED_ENABLED = "mwembed_enabled";
	public static String WORKSPACE_PROPERTY_EMBED_ENABLED_EARTH = "mwembed_enabled_earth";
	
	
	
	/**
	 * Each display.layer.google.* key is paired with a _DEFAULT string used when the workspace
	 * lacks the property; booleans are parsed with Boolean.valueOf, so any value other than "true"
	 * (ignoring case) counts as false.
	 */
	public static String WORKSPACE_PROPERTY_ACTIVE = "display.layer.google.active";
	public static String WORKSPACE_PROPERTY_ACTIVE_DEFAULT = "false";
	
	
	public static String WORKSPACE_PROPERTY_ALIAS = "display.layer.google.alias";
	public static String WORKSPACE_PROPERTY_ALIAS_DEFAULT = "";

	
	public static String WORKSPACE_PROPERTY_LAYER_CONTROL = "display.layer.google.layercontrol";
	public static String WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT = "true";
	
	
	public static String WORKSPACE_PROPERTY_LAYER_MAP = "display.layer.google.map";
	public static String WORKSPACE_PROPERTY_LAYER_MAP_DEFAULT = "true";
	
	public static String WORKSPACE_PROPERTY_LAYER_SATELLITE = "display.layer.google.satellite";
	public static String WORKSPACE_PROPERTY_LAYER_SATELLITE_DEFAULT = "true";
	
	public static String WORKSPACE_PROPERTY_LAYER_HYBRID = "display.layer.google.hybrid";
	public static String WORKSPACE_PROPERTY_LAYER_HYBRID_DEFAULT = "true";
	
	public static String WORKSPACE_PROPERTY_LAYER_TERRAIN = "display.layer.google.terrain";
	public static String WORKSPACE_PROPERTY_LAYER_TERRAIN_DEFAULT = "true";
	
	public static String WORKSPACE_PROPERTY_LAYER_EARTH = "display.layer.google.earth";
	public static String WORKSPACE_PROPERTY_TOOL_STREETVIEW = "display.tool.google.streetview";
	public static String WORKSPACE_PROPERTY_LAYER_EARTH_DEFAULT = "false";
	
	public static String WORKSPACE_PROPERTY_VISIBLE = "display.layer.google.visible";
	public static String WORKSPACE_PROPERTY_VISIBLE_DEFAULT = "true";
	
	
	/**
	 * Set to -1 by the constructor; only setId changes it.
	 */
	private int id;
	protected boolean map;
	protected boolean satellite;
	protected boolean hybrid;
	protected boolean terrain;
	protected boolean earth;
	protected String type;
	/**
	 * Filled from GoogleUtils.getGoogleKey for the workspace.
	 */
	protected String key;
	private boolean visible;
	private boolean streetview;

	
	public GoogleLayer(Workspace workspace) throws Exception{

		// Fixed tiled-layer type; the other base-layer settings come from the workspace.
		this.setTiledLayerType(BASE_LAYER_TYPE_TILED_GOOGLE);
		
		this.setBaseLayerType(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TYPE, WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT));
		
		this.setActive(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_ACTIVE, WORKSPACE_PROPERTY_ACTIVE_DEFAULT)).booleanValue());
		
		this.setVisibilityLayerControl(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_CONTROL, WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT)).booleanValue());
		
		//Do not set transparent to true unless ALL layers are transparent
		Geoset geoset = workspace.getGeoset();
		// A layer counts as opaque when its alpha is -1 or 255; any other alpha in the geoset
		// switches the transparent default to "false" before it is read below.
		for (int i=0; i<geoset.size(); i++) {
			LayerInterface li = geoset.layerAt(i);
			if (li.getAlpha() == -1 || li.getAlpha() == 255) {	    
				//do nothing
			}else{
				WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT = "false";
			}
		}
		
		this.setTransparent(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENT, WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT)).booleanValue());
		// The property must parse as an integer, otherwise the Integer constructor throws
		// NumberFormatException and construction fails.
		this.setTransparency(new Integer(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENCY, WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT)).intValue()); 
		
		this.setMap(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_MAP, WORKSPACE_PROPERTY_LAYER_MAP_DEFAULT)).booleanValue());
		this.setSatellite(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_SATELLITE, WORKSPACE_PROPERTY_LAYER_SATELLITE_DEFAULT)).booleanValue());
		this.setHybrid(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_HYBRID, WORKSPACE_PROPERTY_LAYER_HYBRID_DEFAULT)).booleanValue());
		this.setTerrain(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TERRAIN, WORKSPACE_PROPERTY_LAYER_TERRAIN_DEFAULT)).booleanValue());
		this.setEarth(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_EARTH, WORKSPACE_PROPERTY_LAYER_EARTH_DEFAULT)).booleanValue());
		this.setDefault(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_DEFAULT, WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT));	
	
		this.setType(GoogleUtils.getGoogleType(workspace));
		this.setKey(GoogleUtils.getGoogleKey(workspace));
		this.setVisible(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_VISIBLE, WORKSPACE_PROPERTY_VISIBLE_DEFAULT)).booleanValue());
		this.setId(-1);
		// The key is "tool." + the Street View tool's path + ".use", taken from a newly created
		// tool-info instance, with "false" as default.
		this.setStreetview(Boolean.valueOf(workspace.getProperty("tool." + StreetViewMapToolInfo.class.newInstance().getPath() + ".use", "false")));
		
		// Counted once here so typeCount is valid right after construction.
		calculateTypesCount();
	}
	
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	
	public boolean isMap() {
		return map;
	}

	public void setMap(boolean map) {
		this.map = map;
	}

	
	public boolean isSatellite() {
		return satellite;
	}

	public void setSatellite(boolean satellite) {
		this.satellite = satellite;
	}

	
	public boolean isHybrid() {
		return hybrid;
	}

	public void setHybrid(boolean hybrid) {
		this.hybrid = hybrid;
	}

	
	public boolean isTerrain() {
		return terrain;
	}

	public void setTerrain(boolean terrain) {
		this.terrain = terrain;
	}

	
	public boolean isEarth() {
		return earth;
	}

	public void setEarth(boolean earth) {
		this.earth = earth;
	}

	
	/**
	 * Counts the enabled switches among map, satellite, hybrid, terrain and earth; with all
	 * defaults (four true, earth false) the count is 4.
	 */
	public void calculateTypesCount(){
		int n = 0;
		
		if(this.isMap()){
			n++;
		}
		
		if(this.isSatellite()){
			n++;
		}
		
		if(this.isHybrid()){
			n++;
		}
		
		if(this.isTerrain()){
			n++;
		}
		
		if(this.isEarth()){
			n++;
		}
		
		this.setTypeCount(n);
	}

	
	/**
	 * Recounts before returning because the setters alone never update the count.
	 */
	public int getTypeCount(){
		calculateTypesCount();
		return typeCount;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isStreetview() {
		return streetview;
	}

	public void setStreetview(boolean streetview) {
		this.streetview = streetview;
	}
	
}
