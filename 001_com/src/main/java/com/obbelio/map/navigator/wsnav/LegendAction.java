/*
 * Handles a legend request for a map session. It finds the State by the token parameter, locks on
 * that token's _sync list, borrows a map instance key and reads the map's workspace. It then
 * builds three parallel lists for geoset layers (ID, visibility with zoom ranges applied,
 * visibility ignoring them) and three for cartographic legend frames (index plus the same two
 * flags), choosing which to fill from the legend type. All six lists and the token become request
 * attributes for the view, and the map instance key is released in finally even when building
 * fails.
 */
package com.obbelio.map.navigator.wsnav;

import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LegendAction extends Action {
	private static final String UPDATE = "update";
	private static final String SUCCESS = "success";
	/**
	 * These legend type codes are tested as bit masks below. BOTH is 4, not 1|2, so for "both"
	 * only the combined block runs: 4 & 1 = 0 and 4 & 2 = 0, while 4 & 4 = 4.
	 */
	private static final int LEGEND_TYPE_STANDARD = 1;
	private static final int LEGEND_TYPE_CUSTOM = 2;
	private static final int LEGEND_TYPE_BOTH = 4;

    public LegendAction() {
        super();	
    }
    
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String token = request.getParameter("token");
		State state = (State)request.getSession().getAttribute(token);
		List<Object[]> callSeq = (List<Object[]>)request.getSession().getAttribute(state.getToken() + "_sync");

		// Holding the session's per-token lock serializes requests that lock on the same list, so
		// they do not use the borrowed map, whose distance units LegendUtils changes temporarily,
		// at the same time.
		synchronized( callSeq ){
			String mapInstanceKey = StateUtils.getMapInstanceKey( state );
		    
            try {
            	MapWrapper mapWrapper = MapStore.getMapWrapper( mapInstanceKey, null );
		    	Workspace workspace = mapWrapper.getWorkspace();
		    	Geoset geoset = workspace.getGeoset();
		    	// The state's legendType attribute overrides the workspace property. Null or
		    	// "standard" gives STANDARD, "both" gives BOTH, and any other string, such as
		    	// "custom", falls through to CUSTOM.
		    	String legendTypeString = (String)(state.getAttribute("legendType") != null ? state.getAttribute("legendType"):workspace.getProperty("legendType"));
		    	int legendType = 0;
		    	if("both".equals(legendTypeString)){
		    		legendType = LEGEND_TYPE_BOTH;
		    	}else if(legendTypeString == null || "standard".equals(legendTypeString)){
		    		legendType = LEGEND_TYPE_STANDARD;
		    	}else{
		    		legendType = LEGEND_TYPE_CUSTOM;
		    	}

		    	
		    	List<Integer> layerIds = new ArrayList<Integer>();
		    	List<Boolean> layerVisibilities = new ArrayList<Boolean>();
		    	List<Boolean> layersVisible = new ArrayList<Boolean>();
		    	// Each layer appends exactly one entry to each of the three lists, keeping index i
		    	// aligned across layerIds, layerVisibilities (zoom range applied) and
		    	// layersVisible (zoom range ignored).
		    	if((LEGEND_TYPE_STANDARD & legendType) != 0){
			    	for(int i = 0; i < geoset.size(); i++){
			    		layerIds.add(geoset.layerAt(i).getLayerID());
			    		if(LegendUtils.isVisible( mapWrapper, geoset.layerAt(i), false)){
		    				layerVisibilities.add(true);
			    		}else{
			    			layerVisibilities.add(false);
			    		}
			    		if(LegendUtils.isVisible( mapWrapper, geoset.layerAt(i), true)){
		    				layersVisible.add(true);
			    		}else{
			    			layersVisible.add(false);
			    		}
			    	}
		    	}
		    	
		    	List<Integer> frameIds = new ArrayList<Integer>();
		    	List<Boolean> frameVisibilities = new ArrayList<Boolean>();
		    	List<Boolean> framesVisible = new ArrayList<Boolean>();
		    	if((LEGEND_TYPE_CUSTOM & legendType) != 0){
			    	CartographicLegend cartoLegend = mapWrapper.getWorkspace().getCartographicLegend();
					for(int i = 0; cartoLegend != null && i < cartoLegend.size(); i++ ){
			    		Integer frameLayerId = cartoLegend.get(i).getLayerID();
			    		// Frame IDs are positions in the cartographic legend, not layer IDs;
			    		// LegendUtils.generateCartoLegendImage looks a frame up by this index.
			    		frameIds.add(i);
			    		if(LegendUtils.isCartoLegendVisible( mapWrapper, geoset.findLayerByID((int)frameLayerId), false)){
		    				frameVisibilities.add(true);
			    		}else{
			    			frameVisibilities.add(false);
			    		}
			    		if(LegendUtils.isCartoLegendVisible( mapWrapper, geoset.findLayerByID((int)frameLayerId), true)){
		    				framesVisible.add(true);
			    		}else{
			    			framesVisible.add(false);
			    		}
					}
		    	}
		    	
		    	if((LEGEND_TYPE_BOTH & legendType) != 0){
			    	for(int i = 0; i < geoset.size(); i++){
			    		layersVisible.add(LegendUtils.isVisible( mapWrapper, geoset.layerAt(i), true));
			    		layerVisibilities.add(LegendUtils.isVisible( mapWrapper, geoset.layerAt(i), false));
			    		layerIds.add(geoset.layerAt(i).getLayerID());
			    	}
			    	
			    	CartographicLegend cartoLegend = mapWrapper.getWorkspace().getCartographicLegend();
					for(int i = 0; cartoLegend != null && i < cartoLegend.size(); i++ ){
						frameIds.add(i);
						boolean layerVisible = false;
						Integer frameLayerId = cartoLegend.get(i).getLayerID();
						// A frame whose layer ID matches a layer that is visible when zoom is
						// ignored gets false for both frame flags. Otherwise its flags come from
						// its layer, as in the custom case. Either way exactly one entry is added
						// to each frame list.
						for(int j = 0; j < layerIds.size(); j++){
							if(layerIds.get(j).equals(frameLayerId)){
								if(layersVisible.get(j)){
									frameVisibilities.add(false);
									layerVisible = true;
									framesVisible.add(false);
									break;
								}
							}
						}
						if(!layerVisible){
				    		if(LegendUtils.isCartoLegendVisible( mapWrapper, geoset.findLayerByID((int)frameLayerId), false)){
			    				frameVisibilities.add(true);
				    		}else{
				    			frameVisibilities.add(false);
				    		}
				    		
				    		if(LegendUtils.isCartoLegendVisible( mapWrapper, geoset.findLayerByID((int)frameLayerId), true)){
			    				framesVisible.add(true);
				    		}else{
				    			framesVisible.add(false);
				    		}
							
						}
					}
		    	}
		    	
				request.setAttribute("layerIds", layerIds);
				request.setAttribute("layerVisibilities", layerVisibilities);
				request.setAttribute("layersVisible", layersVisible);
				request.setAttribute("frameIds", frameIds);
				request.setAttribute("frameVisibilities", frameVisibilities);
				request.setAttribute("framesVisible", framesVisible);
				request.setAttribute("token", token);
				
				// Any update parameter, even an empty value, selects the update forward instead of
				// success.
				if(request.getParameter(UPDATE) != null){
					return mapping.findForward("update");
				}
				return mapping.findForward("success");
			}finally{
				StateUtils.releaseMapInstanceKey( state, mapInstanceKey );
			}
		}
	}

}
