/*
 * Adds a dynamic layer to a live map session and makes it show proximity results. The layer is
 * built and loaded from a base query, and then its query builder is switched to a second query.
 * Properties arrive as one XML string and are all copied into the session's workspace. One
 * property key fixes the layer index, and the layer is found again by name after loading. Any
 * failure is logged and returned as a RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.loader.QueryBuilderExt;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.DynamicLayerLoaderListener;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.util.XMLProperties;
import com.zalberio.mapj.Layer;
import com.zalberio.mapj.MapJ;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Iterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProximityService implements Remote {

    private static final Log log = LogFactory.getLog(ProximityService.class);

    public void addDynamicLayer(
            String mapInstanceKey, String xmlProperties, String baseQuery, String proximityQuery) throws RemoteException {
    
        log.debug("WebServices, ProximityService.addDynamicLayer: "+ mapInstanceKey +", "+ baseQuery +", "+ xmlProperties);

        try {
        	XMLProperties properties = new XMLProperties(xmlProperties);
        	// The layer name always comes from the layer.0 key, whichever layer index the loop
        	// below finds.
        	String layerName= properties.get("com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.name");
        	log.debug("WebServices, ProximityService layerName: "+ layerName);
        	
        	//1- Get the map wrapper of the session
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            log.debug("WebServices, ProximityService mapWrapper width: "+ mapWrapper.getMapWidth());

            MapJ mapj = mapWrapper.getMapJ();
            log.debug("WebServices, ProximityService mapj zoom: "+ mapj.getZoom());

            Workspace workspace = mapWrapper.getWorkspace();
            log.debug("WebServices, ProximityService workspace path: "+ workspace.getPath());

            //Load the dynamic layer in the workspace
            //(1)Setup some of the properties in the workspace object, in case this is called elsewhere
            Iterator it = properties.getKeys().iterator();
            String mwAttributeName = null;
            String dynLayerIndex = null;
            while(it.hasNext()){
            	String key = (String)it.next();
            	// The first key containing DynamicLayerLoaderListener.layer. fixes the index. For
            	// com.obbelio.map.server.DynamicLayerLoaderListener.layer.0.name, index1 points
            	// just past "layer." and index2 at the next dot, so dynLayerIndex is "0" and the
            	// attribute is dynlayer0. Later matching keys are only copied.
            	if (key.indexOf("DynamicLayerLoaderListener.layer.")!=-1 && mwAttributeName == null){
            		int index1= key.indexOf("layer.")+6;
            		int index2 = key.indexOf(".", index1);
            		dynLayerIndex = key.substring(index1, index2);
            		mwAttributeName = "dynlayer"+ dynLayerIndex;          		
        
            	}
            		
            	// Every key, matching or not, is written into the workspace properties, replacing
            	// any existing value under the same key.
            	workspace.setProperty(key, properties.get(key));        		
            }
            //(2)Set the MapWrapper's attribute with a coherent value "dynlayer" and index
	        
            mapWrapper.setAttribute(mwAttributeName,baseQuery);
  		
            //(3)Load the base table
            Table tbl = DynamicLayerLoaderListener.initMapInfoTable(workspace, baseQuery,dynLayerIndex);
            log.debug("WebServices, ProximityService table alias: "+ tbl.getAlias());

            //(4)Load the dynamic layer in the map
            DynamicLayerLoaderListener.loadDynLayer(tbl,mapWrapper, Integer.parseInt(dynLayerIndex));
            
            // Looking up the layer by name in the geoset gives its layer ID, and the string form
            // of that ID is the key of the loaded layer in the MapJ layer collection.
            LayerInterface layerInterface = mapWrapper.getWorkspace().getGeoset().findLayerByName(layerName);
            log.debug("WebServices, ProximityService layer id: "+ layerInterface.getLayerID());

            //look for the query builder of the dynamic layer created here above
            Layer layer = (Layer)mapj.getLayers().get(layerInterface.getLayerID() +"");
            // The cast requires the dynamic layer's builder to be a QueryBuilderExt; any other
            // builder throws ClassCastException, which is reported as "Unable to add new layer".
            QueryBuilderExt queryBuilder = (QueryBuilderExt) layer.getQueryBuilder();      
            log.debug("WebServices, ProximityService queryBuilder class: "+ queryBuilder.getClass().getName());

            //Replace the query with the proximity query
            queryBuilder.setQuery(proximityQuery);

        } catch (Exception e) {
            log.error(e);
            throw new RemoteException("Unable to add new layer", e);
        }

    }
}
