/*
 * Builds base map layer objects for a workspace. Each layer type has two factory methods: one
 * takes a workspace key, encodes it, loads the workspace and delegates to the other, which
 * constructs a new layer from that workspace. getActiveBaseLayer reads the active flag of five
 * layer types and builds a layer only when exactly one flag is true. With no flag or several flags
 * set, it returns null.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.util.StringUtil;

/*
 * 
 * Base Layer Factory
 * 
 * 
 */
public class BaseLayerFactory {
    /**
     * Callers pass the unencoded key, since it is encoded here before the workspace lookup.
     */
    public static GoogleLayer getGoogleLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getGoogleLayer(workspace);
    }
    /**
     * A new layer object is constructed on every call and nothing is cached.
     */
    public static GoogleLayer getGoogleLayer(Workspace workspace) throws Exception {
        return new GoogleLayer(workspace);
    }
    public static BingLayer getBingLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getBingLayer(workspace);
    }
    public static BingLayer getBingLayer(Workspace workspace) throws Exception {
        return new BingLayer(workspace);
    }
    public static OSMLayer getOSMLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getOSMLayer(workspace);
    }
    public static OSMLayer getOSMLayer(Workspace workspace) throws Exception {
        return new OSMLayer(workspace);
    }
    public static GeogratisLayer getGeogratisLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getGeogratisLayer(workspace);
    }
    public static GeogratisLayer getGeogratisLayer(Workspace workspace) throws Exception {
        return new GeogratisLayer(workspace);
    }
    
    /**
     * Same key handling as the other key-based methods, then the selection logic in the Workspace
     * overload.
     */
    public static BaseLayer getActiveBaseLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getActiveBaseLayer(workspace);
    }
    public static KMSLayer getKMSLayer(String workspaceKey) throws Exception {
        Workspace workspace =  
            ServerWorkspaceFactory.get(StringUtil.encode(workspaceKey));
        return BaseLayerFactory.getKMSLayer(workspace);
    }
    public static KMSLayer getKMSLayer(Workspace workspace) throws Exception {
        return new KMSLayer(workspace);
    }
    /**
     * The result may be null, so callers must check it before use.
     */
    public static BaseLayer getActiveBaseLayer(Workspace workspace) throws Exception {
        BaseLayer baseLayer = null;
        // Boolean.valueOf gives true only for "true" in any letter case, and the layer's default
        // applies when the property is absent; any other text counts as inactive.
        boolean googleActive = Boolean.valueOf(workspace.getProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, GoogleLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        boolean osmActive = Boolean.valueOf(workspace.getProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE, OSMLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        boolean geogratisActive = Boolean.valueOf(workspace.getProperty(GeogratisLayer.WORKSPACE_PROPERTY_ACTIVE, GeogratisLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        boolean bingActive = Boolean.valueOf(workspace.getProperty(BingLayer.WORKSPACE_PROPERTY_ACTIVE, BingLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        boolean kmsActive = Boolean.valueOf(workspace.getProperty(KMSLayer.WORKSPACE_PROPERTY_ACTIVE, KMSLayer.WORKSPACE_PROPERTY_ACTIVE_DEFAULT));
        // Each branch requires its flag true and the other four false, e.g. google and osm both
        // true matches no branch.
        if (googleActive && !osmActive && !geogratisActive && !bingActive && !kmsActive) {
            baseLayer = getGoogleLayer(workspace);
        } else if (osmActive && !googleActive && !geogratisActive && !bingActive && !kmsActive) {
            baseLayer = getOSMLayer(workspace);
        } else if (geogratisActive && !googleActive && !osmActive && !bingActive && !kmsActive) {
            baseLayer = getGeogratisLayer(workspace);
        } else if (bingActive && !googleActive && !osmActive && !geogratisActive && !kmsActive) {
            baseLayer = getBingLayer(workspace);
        } else if (kmsActive && !googleActive && !osmActive && !geogratisActive && !bingActive) {
            baseLayer = getKMSLayer(workspace);
        } else {
            // Reached when no flag is true or more than one is true.
            baseLayer = null;
        }
        return baseLayer;
    }
}
