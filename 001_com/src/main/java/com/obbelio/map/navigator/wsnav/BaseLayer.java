/*
 * Holds the workspace property names, their fallback values and the settings shared by the base
 * map layers. A subclass such as BingLayer reads each property with its paired default in its
 * constructor and stores the result through the setters here. The property names are also written
 * by other code, such as SaveAction, so the strings must stay the same across classes.
 */
package com.obbelio.map.navigator.wsnav;

/*
 * 
 * Base Layer Properties
 * 
 * 
 */
public abstract class BaseLayer  {
    
    public static String WORKSPACE_PROPERTY_LAYER_TYPE = "display.layer.type";
    public static String WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT = "";
    
    /**
     * SaveAction writes the JSON "maptype" into this key; BingLayer reads it as its default,
     * falling back to "map".
     */
    public static String WORKSPACE_PROPERTY_LAYER_DEFAULT = "display.layer.google.default";
    public static String WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT = "map";

    public static String WORKSPACE_PROPERTY_TRANSPARENT = "display.layer.transparent";
    public static String WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT = "true";
    /**
     * BingLayer parses this with new Integer, so the stored value must be an integer string;
     * SaveAction stores 100 minus the rounded transparency from its JSON.
     */
    public static String WORKSPACE_PROPERTY_TRANSPARENCY = "display.layer.transparency";
    public static String WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT = "50";

    public static String WORKSPACE_PROPERTY_GMSTRANSPARENT = "display.gmaps.transparent";
    public static String WORKSPACE_PROPERTY_GMSTRANSPARENT_DEFAULT = "true";
    public static String WORKSPACE_PROPERTY_GMSTRANSPARENCY = "display.gmaps.transparency";
    public static String WORKSPACE_PROPERTY_GMSTRANSPARENCY_DEFAULT = "50";
    
    public static String BASE_LAYER_TYPE_KMS = "kms";
    /**
     * BingLayer sets its tiledLayerType to the bing value among these constants, whatever the
     * workspace properties say.
     */
    public static String BASE_LAYER_TYPE_TILED = "tiled";
    public static String BASE_LAYER_TYPE_TILED_GOOGLE = "google";
    public static String BASE_LAYER_TYPE_TILED_OSM = "osm";
    public static String BASE_LAYER_TYPE_TILED_GEE = "gee";
    public static String BASE_LAYER_TYPE_TILED_BING = "bing";
    public static String BASE_LAYER_TYPE_GEOGRATIS = "geogratis";
    
    boolean active = false;
    /**
     * The trailing underscore is needed because default is a Java keyword.
     */
    protected String default_;
    
    protected boolean visibilityLayerControl = false;

    protected String baseLayerType = null;
    protected String tiledLayerType = null;

    protected boolean transparent = false;
    protected int transparency = 0;
    
    /**
     * Number of enabled sub-types, filled in by a subclass; BingLayer sets it to a value from 0
     * through 3.
     */
    protected int typeCount = 0;
    
    public boolean isActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public String getDefault() {
        return default_;
    }
    public void setDefault(String default_) {
        this.default_ = default_;
    }
    public boolean isVisibilityLayerControl() {
        return visibilityLayerControl;
    }
    public void setVisibilityLayerControl(boolean visibilityLayerControl) {
        this.visibilityLayerControl = visibilityLayerControl;
    }
    public String getBaseLayerType() {
        return baseLayerType;
    }
    public void setBaseLayerType(String baseLayerType) {
        this.baseLayerType = baseLayerType;
    }
    public String getTiledLayerType() {
        return tiledLayerType;
    }
    public void setTiledLayerType(String tiledLayerType) {
        this.tiledLayerType = tiledLayerType;
    }
    public boolean isTransparent() {
        return transparent;
    }
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
    public int getTransparency() {
        return transparency;
    }
    public void setTransparency(int transparency) {
        this.transparency = transparency;
    }
    public int getTypeCount() {
        return typeCount;
    }
    public void setTypeCount(int typeCount) {
        this.typeCount = typeCount;
    }
    
    /**
     * Always true in this class; a subclass may override it.
     */
    public boolean isStillValid() {
        return true;
    }
    
    public String getName() {
        return "BaseMap";
    }
}
