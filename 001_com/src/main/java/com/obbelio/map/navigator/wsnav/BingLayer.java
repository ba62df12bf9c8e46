/*
 * Builds the Bing base layer settings from a workspace. The constructor reads the shared and
 * Bing-specific properties, each with its default, then chooses the API key either from the
 * workspace or from BingUtils, and finally counts the enabled sub-types. The order matters: type
 * must be set before it is compared, and the count must come after the three sub-type flags are
 * read.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.Workspace;
import com.obbelio.map.util.BingUtils;

/**
 * Bing Maps Layer Class
 */
public class BingLayer extends BaseLayer {

    public static String TYPE_SHADED = "BingShaded";
    public static String TYPE_AERIAL = "BingAerial";
    public static String TYPE_HYBRID = "BingHybrid";    
    

    public static String WORKSPACE_PROPERTY_ACTIVE = "display.layer.bing.active";
    public static String WORKSPACE_PROPERTY_ACTIVE_DEFAULT = "false";

    public static String WORKSPACE_PROPERTY_LAYER_CONTROL = "display.layer.bing.layercontrol";
    public static String WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT = "true";
    
    public static String WORKSPACE_PROPERTY_KEY_TYPE = "display.layer.bing.key.type";
    public static String WORKSPACE_PROPERTY_KEY_TYPE_DEFAULT = BingUtils.KEY_TYPE_GLOBAL;

    /**
     * Read only when the key type equals BingUtils.KEY_TYPE_LOCAL; an unset value yields an empty
     * key.
     */
    public static String WORKSPACE_PROPERTY_KEY_LOCAL_VALUE = "display.layer.bing.key.local.value";

    public static String WORKSPACE_PROPERTY_LAYER_SHADED = "display.layer.bing.shaded";
    public static String WORKSPACE_PROPERTY_LAYER_SHADED_DEFAULT = "false";
    public static String WORKSPACE_PROPERTY_LAYER_AERIAL = "display.layer.bing.aerial";
    public static String WORKSPACE_PROPERTY_LAYER_AERIAL_DEFAULT = "false";
    public static String WORKSPACE_PROPERTY_LAYER_HYBRID = "display.layer.bing.hybrid";
    public static String WORKSPACE_PROPERTY_LAYER_HYBRID_DEFAULT = "false";
    
    protected boolean shaded;
    protected boolean aerial;
    protected boolean hybrid;
    
    /**
     * Holds the key type read from the key.type property, not one of the TYPE_ constants above.
     */
    protected String type;
    protected String key;
    
    public BingLayer(Workspace workspace) throws Exception {
        // Fixed for this class, whatever the workspace properties say.
        setTiledLayerType(BASE_LAYER_TYPE_TILED_BING);
        
        setBaseLayerType(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_TYPE, WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT));
        setActive(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_ACTIVE, WORKSPACE_PROPERTY_ACTIVE_DEFAULT)));
        setVisibilityLayerControl(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_CONTROL, WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT)));
        setTransparent(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENT, WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT)));
        // new Integer parses the string strictly, so "50" gives 50, while "50.5" throws
        // NumberFormatException out of the constructor.
        setTransparency(new Integer(workspace.getProperty(WORKSPACE_PROPERTY_TRANSPARENCY, WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT)));
        setShaded(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_SHADED, WORKSPACE_PROPERTY_LAYER_SHADED_DEFAULT)));
        setAerial(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_AERIAL, WORKSPACE_PROPERTY_LAYER_AERIAL_DEFAULT)));
        setHybrid(Boolean.valueOf(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_HYBRID, WORKSPACE_PROPERTY_LAYER_HYBRID_DEFAULT)));
        // Uses the key named after the google layer; SaveAction writes the client's maptype there.
        setDefault(workspace.getProperty(WORKSPACE_PROPERTY_LAYER_DEFAULT, WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT));

        setType(workspace.getProperty(WORKSPACE_PROPERTY_KEY_TYPE, WORKSPACE_PROPERTY_KEY_TYPE_DEFAULT));
        // Any key type other than KEY_TYPE_LOCAL, including an unknown string, falls through to
        // the global key from BingUtils.
        if (type.equals(BingUtils.KEY_TYPE_LOCAL)) {
            setKey(workspace.getProperty(WORKSPACE_PROPERTY_KEY_LOCAL_VALUE, ""));
        } else {
            setKey(BingUtils.getGlobalKey());
        }

        // Must run last, after shaded, aerial and hybrid are set; otherwise the count would see
        // their unset false values.
        calculateTypesCount();
    }

    public boolean isShaded() {
        return shaded;
    }

    public void setShaded(boolean shaded) {
        this.shaded = shaded;
    }

    public boolean isAerial() {
        return aerial;
    }

    public void setAerial(boolean aerial) {
        this.aerial = aerial;
    }

    public boolean isHybrid() {
        return hybrid;
    }

    public void setHybrid(boolean hybrid) {
        this.hybrid = hybrid;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Counts the true flags: shaded and hybrid true with aerial false gives 2. The setters do not
     * refresh the count, so call this again after changing a flag.
     */
    public void calculateTypesCount() {
        int typeCount = 0;
        if (isShaded()) typeCount++;
        if (isAerial()) typeCount++;
        if (isHybrid()) typeCount++;
        setTypeCount(typeCount);
    }
}
