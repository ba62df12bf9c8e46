/*
 * Builds a layer description from a workspace's display properties: its type, active flag,
 * workspace key, layer-control visibility, transparency and default setting. It then loads the
 * layers listed for that key through KMSUtils. The workspace key set in the constructor links
 * everything else, since both the layer list and the validity check look up data by it. Callers
 * can later ask whether the keyed server workspace still has a geoset. They can also attach
 * workspace entries, whose setter keeps the hasEntries flag in step.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.util.KMSUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class KMSLayer extends BaseLayer {
	private static final Log log = LogFactory.getLog(KMSLayer.class);
	public KMSLayer(Workspace w) throws Exception {
        this.setBaseLayerType(w.getProperty(WORKSPACE_PROPERTY_LAYER_TYPE, WORKSPACE_PROPERTY_LAYER_TYPE_DEFAULT));
        this.setActive(Boolean.valueOf(w.getProperty(WORKSPACE_PROPERTY_ACTIVE, WORKSPACE_PROPERTY_ACTIVE_DEFAULT)));
        this.setWorkspaceKey(w.getProperty(WORKSPACE_PROPERTY_WORKSPACEKEY, ""));
        this.setVisibilityLayerControl(Boolean.valueOf(w.getProperty(WORKSPACE_PROPERTY_LAYER_CONTROL, WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT)));
        this.setTransparent(Boolean.valueOf(w.getProperty(WORKSPACE_PROPERTY_TRANSPARENT, WORKSPACE_PROPERTY_TRANSPARENT_DEFAULT)));
        // A transparency value that is not a whole number makes the Integer constructor throw
        // NumberFormatException, which aborts construction.
        this.setTransparency(new Integer(w.getProperty(WORKSPACE_PROPERTY_TRANSPARENCY, WORKSPACE_PROPERTY_TRANSPARENCY_DEFAULT)));
        this.setDefault(w.getProperty(WORKSPACE_PROPERTY_LAYER_DEFAULT, WORKSPACE_PROPERTY_LAYER_DEFAULT_DEFAULT));
        
        // This must run after setWorkspaceKey, because the lookup uses that key; with no key
        // property the key is the empty string. The returned list is copied into an array sized to
        // match it.
        List<Layer> listLayers = KMSUtils.getLayers(this.getWorkspaceKey());
        Layer [] layers = new Layer[listLayers.size()];
        listLayers.toArray(layers);
        this.setLayers(layers);
    }

    /**
     * Valid while the KMS workspace still has a geoset.
     */
    public boolean isStillValid() {
        // Any failure while looking up the workspace is logged and treated as invalid, so the
        // method returns false instead of throwing.
        try {
        	if(ServerWorkspaceFactory.get(this.getWorkspaceKey()).getGeoset() != null){
        		return true;
        	}else{
        		return false;
        	}
        }catch(Exception e) {
        	log.error("", e);
        }
        return false;
    }

    //KMS Properties
    public static String WORKSPACE_PROPERTY_ACTIVE = "display.layer.kms.active";
    public static String WORKSPACE_PROPERTY_ACTIVE_DEFAULT   = "false";
    public static String WORKSPACE_PROPERTY_WORKSPACEKEY = "display.layer.kms.workspacekey";
    public static String WORKSPACE_PROPERTY_LAYER_CONTROL = "display.layer.kms.layercontrol";
    public static String WORKSPACE_PROPERTY_LAYER_CONTROL_DEFAULT  = "true";
	
    //KMS fields
    
    protected String workspaceKey = "";	
    protected List workspaceList;
    protected KMSUtils.WorkspaceEntry[] workspaceEntries; 
    protected boolean hasEntries = false;
    
    protected Layer[] layers;
	
	public String getWorkspaceKey() {
		return workspaceKey;
	}

	public void setWorkspaceKey(String workspaceKey) {
		this.workspaceKey = workspaceKey;
	}

	public List getWorkspaceList() {
		return workspaceList;
	}

	public void setWorkspaceList(List workspaceList) {
		this.workspaceList = workspaceList;
	}

	public KMSUtils.WorkspaceEntry[] getWorkspaceEntries() {
		return workspaceEntries;
	}

	/**
	 * Also sets hasEntries: it is true only for a non-null array with at least one element, so
	 * both null and an empty array give false.
	 */
	public void setWorkspaceEntries(KMSUtils.WorkspaceEntry[] workspaceEntries) {
		this.workspaceEntries = workspaceEntries;
		if( this.workspaceEntries != null && this.workspaceEntries.length > 0){
			this.setHasEntries(true);
		}else{
			this.setHasEntries(false);
		}
	}
	public boolean isHasEntries() {
		return hasEntries;
	}

	public void setHasEntries(boolean hasEntries) {
		this.hasEntries = hasEntries;
	}
	public Layer[] getLayers() {
		return layers;
	}
	public void setLayers(Layer[] layers) {
		this.layers = layers;
	}
    
}
