/*
 * Applies a tools-design form submission to a server-side workspace by rewriting its properties:
 * the navigator type, which map tools are enabled, how tools are grouped, which base map layers
 * are active, and background transparency. It then deletes zip and gif files in the workspace
 * directory and saves the properties. Base map choices also add or remove named loader listeners
 * through MapUtils, so properties and listeners are changed together for each provider. Any
 * exception is logged and reported as error=fail. In both outcomes the request is redirected to
 * the init action with the workspace key and the error flag.
 */
package com.obbelio.map.edit.design.struts;

import com.obbelio.map.navigator.ToolsGroupUtil;
import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.BingLayer;
import com.obbelio.map.navigator.wsnav.GeogratisLayer;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.KMSLayer;
import com.obbelio.map.navigator.wsnav.MapUtils;
import com.obbelio.map.navigator.wsnav.OSMLayer;
import com.obbelio.map.om.ServerWorkspaceFactory;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.om.WorkspaceUtils;
import com.obbelio.map.tools.MapToolInfo;
import com.obbelio.map.tools.MapToolInfoFinder;
import com.obbelio.map.tools.streetview.StreetViewMapToolInfo;

import java.io.File;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Holds no per-request fields; all state lives in local variables and in the workspace being
 * edited.
 */
public class SaveToolsDesignAction extends Action {

	private static final Log log = LogFactory.getLog(SaveToolsDesignAction.class);

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
							     HttpServletResponse response) throws Exception {
		// The key goes to the factory as sent and is reused unchanged in the redirect; a missing
		// parameter becomes the text "null" there through String.valueOf.
		String encodedWorkspaceKey = request.getParameter("workspaceKey");
		// Only "ok" or "fail" reach the redirect; the catch block is the only place that changes
		// it.
		String error = "ok";
		try {
			// get the server-side workspace
            Workspace workspace = ServerWorkspaceFactory.get(encodedWorkspaceKey);

            // If the type parameter is missing, the equals call on the next line throws
            // NullPointerException, so the catch reports fail and saveProperties is never reached.
            workspace.setProperty("navigator.type", request.getParameter("type"));
            // Stored as the text "true" only when type is classic and a groupTools parameter is
            // present; for example type=wsnav with groupTools=on stores "false".
            workspace.setProperty("groupTools", "" + (request.getParameter("type").equals("classic") &&
            		                                  (request.getParameter("groupTools") != null)));

            // set the tools used in this workspace
            Map<String,String> groups = new HashMap<String,String>();
            // Each element is a Class that is instantiated through its no-arg constructor; a
            // failed instantiation ends the whole save through the catch block.
            Enumeration e = MapToolInfoFinder.getMapToolInfoFinder().getMapToolInfos();
            while (e.hasMoreElements()) {
            	Class mapToolInfoClass = (Class) e.nextElement();
            	MapToolInfo mapToolInfo = (MapToolInfo) mapToolInfoClass.newInstance();
                // A tool is enabled only when the request holds tool.<path>.use and the tool
                // supports the chosen navigator; any type other than wsnav or classic disables
                // every tool. Each tool gets an explicit "true" or "false", so unchecked tools are
                // switched off.
                if ((request.getParameter("type").equals("wsnav") && 
               		 mapToolInfo.isCanBeUsedInBaseNavigator() && 
               		 request.getParameter("tool." + mapToolInfo.getPath() + ".use") != null) ||
              	    (request.getParameter("type").equals("classic") && 
              	     mapToolInfo.isCanBeUsedInAdvancedNavigator() && 
              	     request.getParameter("tool." + mapToolInfo.getPath() + ".use") != null)) {
            		log.debug("using " + mapToolInfo.getPath());
                    workspace.setProperty("tool." + mapToolInfo.getPath() + ".use", "true");
                	
                }
            	else {
            		log.debug("not using " + mapToolInfo.getPath());
                    workspace.setProperty("tool." + mapToolInfo.getPath() + ".use", "false");
            	}
            	
            	// HashMap accepts a null key, so tools with no group parameter collect under null
            	// and are written later as group.noGroup. Paths are joined in enumeration order;
            	// tools a and b both sent with group x give {"x": "a,b"}.
            	String group = request.getParameter("group." + mapToolInfo.getPath());
            	if (groups.get(group) == null) groups.put(group, mapToolInfo.getPath());
            	else groups.put(group, groups.get(group) + "," + mapToolInfo.getPath());
            }
            
            // remove existing groups
			for (Object group : ToolsGroupUtil.getGroups()) {
            	// Null is mapped to noGroup here exactly as in the write loop, so the same key is
            	// cleared. Every known group is removed first so that groups no tool uses any more
            	// do not survive the save.
            	if (group == null) group = "noGroup";
                workspace.removeProperty("group." + group);
			}
			
            // recreate the groups
            for (String group : groups.keySet()) {
            	// Each value is the comma-joined list of tool paths built in the loop above.
            	workspace.setProperty("group." + (group == null ? "noGroup" : group), groups.get(group));
            }
            
            // base map's stuff
            
            String sAddBaseMap = request.getParameter("addBaseMap");
            // parseBoolean gives true only for "true" in any case; a missing or other value gives
            // false and switches off every base map branch below.
            boolean bAddBaseMap = Boolean.parseBoolean(sAddBaseMap);
            
            String sBaseMap = request.getParameter("baseMap");
            // The three comparisons ignore case and test one value, so at most one of these flags
            // is true.
            boolean bTiledBaseMap = "Tiled".equalsIgnoreCase(sBaseMap);
            boolean bKmsBaseMap = "Kms".equalsIgnoreCase(sBaseMap);
            boolean bGeogratisBaseMap = "Geogratis".equalsIgnoreCase(sBaseMap);
            
            // Stays empty when no radio parameter is sent.
            String sBaseMapDefault = "";
            
            // The radios are tested in a fixed order and each present one overwrites the default,
            // so the last one present wins; googleMapRadio and bingAerialRadio sent together give
            // BingLayer.TYPE_AERIAL.
            boolean bGoogleMapRadio = request.getParameter("googleMapRadio") != null;
            if (bGoogleMapRadio) {
            	sBaseMapDefault = GoogleLayer.TYPE_MAP;
            }
            boolean bGoogleSatelliteRadio = request.getParameter("googleSatelliteRadio") != null;
            if (bGoogleSatelliteRadio) {
            	sBaseMapDefault = GoogleLayer.TYPE_SATELLITE;
            }
            boolean bGoogleHybridRadio = request.getParameter("googleHybridRadio") != null;
            if (bGoogleHybridRadio) {
            	sBaseMapDefault = GoogleLayer.TYPE_HYBRID;
            }
            boolean bGoogleTerrainRadio = request.getParameter("googleTerrainRadio") != null;
            if (bGoogleTerrainRadio) {
            	sBaseMapDefault = GoogleLayer.TYPE_TERRAIN;
            }
            
            boolean bOsmMapnikRadio = request.getParameter("osmMapnikRadio") != null;
            if (bOsmMapnikRadio) {
            	sBaseMapDefault = OSMLayer.TYPE_MAPNIK;
            }
            boolean bOsmOsmarenderRadio = request.getParameter("osmOsmarenderRadio") != null;
            if (bOsmOsmarenderRadio) {
            	sBaseMapDefault = OSMLayer.TYPE_OSMARENDER;
            }
            boolean bOsmCyclemapRadio = request.getParameter("osmCyclemapRadio") != null;
            if (bOsmCyclemapRadio) {
            	sBaseMapDefault = OSMLayer.TYPE_CYCLEMAP;
            }
            boolean bOsmMapquestRadio = request.getParameter("osmMapquestRadio") != null;
            if (bOsmMapquestRadio) {
            	sBaseMapDefault = OSMLayer.TYPE_MAPQUEST;
            }
            
            boolean bBingShadedRadio = request.getParameter("bingShadedRadio") != null;
            if (bBingShadedRadio) {
            	sBaseMapDefault = BingLayer.TYPE_SHADED;
            }
            boolean bBingAerialRadio = request.getParameter("bingAerialRadio") != null;
            if (bBingAerialRadio) {
            	sBaseMapDefault = BingLayer.TYPE_AERIAL;
            }
            boolean bBingHybridRadio = request.getParameter("bingHybridRadio") != null;
            if (bBingHybridRadio) {
            	sBaseMapDefault = BingLayer.TYPE_HYBRID;
            }
            
            // set available base layers
            if (bAddBaseMap && (
            		bTiledBaseMap &&
            		(bGoogleMapRadio || bGoogleSatelliteRadio || bGoogleHybridRadio || bGoogleTerrainRadio ||
            		 bOsmMapnikRadio || bOsmOsmarenderRadio || bOsmCyclemapRadio || bOsmMapquestRadio ||
            		 bBingShadedRadio || bBingAerialRadio || bBingHybridRadio)
            		||
            		bKmsBaseMap ||
            		bGeogratisBaseMap
            	  )
            	) {
            	// set the base layer type property (kms, tiled, geogratis...)
            	if (bTiledBaseMap) {
                	// Reached when addBaseMap is true and baseMap is either Tiled with at least
                	// one radio present, or Kms, or Geogratis.
                	workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, BaseLayer.BASE_LAYER_TYPE_TILED);
            	}
            	else if (bKmsBaseMap) {
                	workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, BaseLayer.BASE_LAYER_TYPE_KMS);
            	}
            	else if (bGeogratisBaseMap) {
                	workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE, BaseLayer.BASE_LAYER_TYPE_GEOGRATIS);
            	}
            }
            else {
            	// Also reached for Tiled with no radio present, which leaves the workspace with no
            	// base layer type.
            	workspace.removeProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_TYPE);
            }
            
            // tiled base maps (google, osm, bing)
            if (bAddBaseMap && bTiledBaseMap &&
        		(bGoogleMapRadio || bGoogleSatelliteRadio || bGoogleHybridRadio || bGoogleTerrainRadio ||
        		 bOsmMapnikRadio || bOsmOsmarenderRadio || bOsmCyclemapRadio || bOsmMapquestRadio ||
        		 bBingShadedRadio || bBingAerialRadio || bBingHybridRadio)
        	   ) {
            	// set the base layer default
                
                workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_LAYER_DEFAULT, sBaseMapDefault);

                // google
                
                boolean bUseGoogle = bGoogleMapRadio || bGoogleSatelliteRadio || bGoogleHybridRadio || bGoogleTerrainRadio;
                
                // Checkboxes choose which Google layers are offered, while the radios above only
                // decide the default layer and which provider is used.
                boolean bCheckGoogleMap = request.getParameter("googleMap") != null;
                boolean bCheckGoogleSatellite = request.getParameter("googleSatellite") != null;
                boolean bCheckGoogleHybrid = request.getParameter("googleHybrid") != null;
                boolean bCheckGoogleTerrain = request.getParameter("googleTerrain") != null;
                boolean bCheckGoogleStreetview = request.getParameter("googleStreetview") != null;
                // store the form values in the workspace
                if (!bCheckGoogleMap && !bCheckGoogleSatellite &&
                	!bCheckGoogleHybrid && !bCheckGoogleTerrain) {
                	// With no Google layer checked the active flag is removed; otherwise it is set
                	// from the radios, so googleMap checked while osmMapnikRadio is chosen stores
                	// "false".
                	workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE);
                }
                else {
                	workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE, bUseGoogle + "");
                }
                // Each layer flag is always written as "true" or "false", whatever the active flag
                // is.
                workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_MAP,	bCheckGoogleMap + "");
                workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_SATELLITE, bCheckGoogleSatellite + "");
                workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, bCheckGoogleHybrid + "");
                workspace.setProperty(GoogleLayer.WORKSPACE_PROPERTY_LAYER_TERRAIN,	bCheckGoogleTerrain + "");
    			// Overrides the value the tool loop wrote for the Street View path, so this step
    			// has to run after that loop.
    			workspace.setProperty("tool." + StreetViewMapToolInfo.class.newInstance().getPath() + ".use", bCheckGoogleStreetview + "");
                
                // Added whenever a tiled base map is used, even when the chosen default is an OSM
                // or Bing layer.
                MapUtils.addListener(workspace, "com.obbelio.map.navigator.wsnav.GoogleBaseLoaderListener");
                // keyType is written unconditionally, while the key fields below are written only
                // when sent, so omitted fields keep their stored values.
                workspace.setProperty("google.keyType", request.getParameter("keyType"));
                if (request.getParameter("localKeyType") != null) {
                    workspace.setProperty("google.localKeyType", request.getParameter("localKeyType"));
                }
                if (request.getParameter("globalKeyType") != null) {
                    workspace.setProperty("google.globalKeyType", request.getParameter("globalKeyType"));
                }
                if (request.getParameter("localKey") != null) {
                    workspace.setProperty("google.localKey", request.getParameter("localKey"));
                }
                if (request.getParameter("localStaticKey") != null) {
                    workspace.setProperty("google.localStaticKey", request.getParameter("localStaticKey"));
                }

                // osm
                
                boolean bUseOSM = bOsmMapnikRadio || bOsmOsmarenderRadio || bOsmCyclemapRadio || bOsmMapquestRadio;
                
                // Same scheme as Google: checkboxes pick the offered OSM layers and the radios
                // decide whether OSM is active.
                boolean bCheckOsmMapnik = request.getParameter("osmMapnik") != null;
                boolean bCheckOsmOsmarenderer = request.getParameter("osmOsmarender") != null;
                boolean bCheckOsmCyclemap = request.getParameter("osmCyclemap") != null;
                boolean bCheckOsmMapquest = request.getParameter("osmMapquest") != null;
                // store the form values in the workspace
                if (!bCheckOsmMapnik && !bCheckOsmOsmarenderer &&
                	!bCheckOsmCyclemap && !bCheckOsmMapquest) {
                	workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE);
                }
                else {
                	// True only when the chosen default radio is an OSM one.
                	workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE, bUseOSM + "");
                }
                workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_MAPNIK,	bCheckOsmMapnik + "");
                workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_OSMARENDER, bCheckOsmOsmarenderer + "");
                workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_CYCLEMAP, bCheckOsmCyclemap + "");
                workspace.setProperty(OSMLayer.WORKSPACE_PROPERTY_LAYER_MAPQUEST, bCheckOsmMapquest + "");
                
                // bing

                boolean bUseBing = bBingShadedRadio || bBingAerialRadio || bBingHybridRadio;
                
                // Same scheme again for Bing; Bing has three layers and no terrain option.
                boolean bCheckBingShaded = request.getParameter("bingShaded") != null;
                boolean bCheckBingAerial = request.getParameter("bingAerial") != null;
                boolean bCheckBingHybrid = request.getParameter("bingHybrid") != null;
                // store the form values in the workspace
                if (!bCheckBingShaded && !bCheckBingAerial && !bCheckBingHybrid) {
                	workspace.removeProperty(BingLayer.WORKSPACE_PROPERTY_ACTIVE);
                }
                else {
                	workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_ACTIVE, bUseBing + "");
                }
                workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_SHADED,	bCheckBingShaded + "");
                workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_AERIAL, bCheckBingAerial + "");
                workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_LAYER_HYBRID, bCheckBingHybrid + "");
                // Bing key settings are overwritten only when the form sends them, so earlier
                // values otherwise remain.
                if (request.getParameter("bingKeyType") != null) {
                    workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_KEY_TYPE, request.getParameter("bingKeyType"));
                }
                if (request.getParameter("bingKeyLocalValue") != null) {
                    workspace.setProperty(BingLayer.WORKSPACE_PROPERTY_KEY_LOCAL_VALUE, request.getParameter("bingKeyLocalValue"));
                }
            }
            else {
            	// Clears the active flags for all three tiled providers and removes three
            	// listeners, two of which this action never adds. The per-layer flags and stored
            	// keys are left as they are.
            	workspace.removeProperty(GoogleLayer.WORKSPACE_PROPERTY_ACTIVE);
                MapUtils.removeListener(workspace, "com.obbelio.map.navigator.wsnav.ForceAlphaLoaderListener");
                MapUtils.removeListener(workspace, "com.obbelio.map.navigator.wsnav.GoogleBaseLoaderListener");
                MapUtils.removeListener(workspace, "com.obbelio.map.navigator.wsnav.GoogleBaseMapRenderListener");

                workspace.removeProperty(OSMLayer.WORKSPACE_PROPERTY_ACTIVE);
                workspace.removeProperty(BingLayer.WORKSPACE_PROPERTY_ACTIVE);
                
                // Street View is forced off whenever no tiled base map is in use, overriding the
                // tool loop.
                workspace.setProperty("tool." + StreetViewMapToolInfo.class.newInstance().getPath() + ".use", "false");
            }                
            
            // geogratis base map
            if (bAddBaseMap && bGeogratisBaseMap) {
            	// Geogratis offers only the Toporama layer, so both flags are set to "true" with
            	// no per-layer choice.
            	workspace.setProperty(GeogratisLayer.WORKSPACE_PROPERTY_ACTIVE, "true");
            	workspace.setProperty(GeogratisLayer.WORKSPACE_PROPERTY_LAYER_TOPORAMA, "true");
                MapUtils.addListener(workspace, "com.obbelio.map.navigator.wsnav.GeogratisBaseLoaderListener");
            }
            else {
            	// Properties and listener are removed together so the workspace does not keep a
            	// loader for a layer that is off.
            	workspace.removeProperty(GeogratisLayer.WORKSPACE_PROPERTY_ACTIVE);
            	workspace.removeProperty(GeogratisLayer.WORKSPACE_PROPERTY_LAYER_TOPORAMA);
            	
            	MapUtils.removeListener(workspace, "com.obbelio.map.navigator.wsnav.GeogratisBaseLoaderListener");
            }
            
            // kms base map
            if (bAddBaseMap && bKmsBaseMap) {
                // KMS layers come from another workspace whose key is stored exactly as sent.
                workspace.setProperty(KMSLayer.WORKSPACE_PROPERTY_ACTIVE, "true");

                // A missing kmsWorkspaceKey parameter is passed to setProperty as null.
                String kmsWorkspaceKey = request.getParameter("kmsWorkspaceKey");
                workspace.setProperty(KMSLayer.WORKSPACE_PROPERTY_WORKSPACEKEY,	kmsWorkspaceKey);
                MapUtils.addListener(workspace, "com.obbelio.map.navigator.wsnav.KMSBaseLoaderListener");
            }
            else {
                workspace.removeProperty(KMSLayer.WORKSPACE_PROPERTY_ACTIVE);
                MapUtils.removeListener(workspace, "com.obbelio.map.navigator.wsnav.KMSBaseLoaderListener");
            }

            // general
            String sTransparent = request.getParameter("transparent");
            // The transparency settings are stored even when no base map is added; only the
            // background override below depends on addBaseMap.
            boolean bTransparent = Boolean.parseBoolean(sTransparent);
            String sTransparency = request.getParameter("transparency");
            workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENT, bTransparent + "");
            workspace.setProperty(BaseLayer.WORKSPACE_PROPERTY_TRANSPARENCY, sTransparency);
            // A background transparency of "0" is set only when a base map is added and
            // transparent is true; otherwise any earlier override is removed.
            if (bAddBaseMap && bTransparent) {
            	// transparent rendering background
            	workspace.setProperty("com.zalberio.render.backgroundTransparency", "0");
            }
            else {
            	workspace.removeProperty("com.zalberio.render.backgroundTransparency");
            }
            
            File worDir = new File(workspace.getPath());
            // Runs before saveProperties, so an exception while deleting means the properties are
            // not saved and the redirect carries fail.
            WorkspaceUtils.deleteZipAndGifFiles(worDir);
            // Last step of the try block; an exception at any earlier step skips it.
            workspace.saveProperties();
		}
		catch (Exception e) {
			// The cause is logged here and only the fail flag reaches the client.
			log.error("Unable to save...", e);
			error = "fail";
		}
		// redirect to the init action
		response.sendRedirect(request.getContextPath() + 
							  "/ui/base/author/edit/design/tools/initToolsDesign.do?workspaceKey=" +
							  URLEncoder.encode(String.valueOf(encodedWorkspaceKey), "UTF-8") +
							  "&error=" + error);
		// Null tells Struts not to forward, because the redirect above has already produced the
		// response.
		return null;
	}

}
