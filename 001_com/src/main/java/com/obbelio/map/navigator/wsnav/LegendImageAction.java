/*
 * Serves legend images or legend data for a map session. After finding the State by token, locking
 * on its _sync list and borrowing a map instance key, it checks two parameters. A non-empty
 * layerId streams that layer's legend as a GIF; otherwise a non-empty frameId streams that
 * cartographic legend frame. Both image paths return null, so Struts forwards nowhere. With
 * neither parameter it builds the same six parallel layer and frame lists as the legend view,
 * stores them and the token on the request, and forwards. The map instance key is released in
 * finally on every path, including the image returns and parse failures.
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

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LegendImageAction extends Action {
	private static final String UPDATE = "update";
	private static final String SUCCESS = "success";
	private static final int LEGEND_TYPE_STANDARD = 1;
	private static final int LEGEND_TYPE_CUSTOM = 2;
	private static final int LEGEND_TYPE_BOTH = 4;

    public LegendImageAction() {
        super();	
    }
    
	@SuppressWarnings("unchecked")
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String token = request.getParameter("token");
		State state = (State)request.getSession().getAttribute(token);
		String layerId = request.getParameter("layerId");
		String frameId = request.getParameter("frameId");
		List<Object[]> callSeq = (List<Object[]>)request.getSession().getAttribute(state.getToken() + "_sync");

		// The per-token lock serializes requests on the same session state while they use the
		// borrowed map.
		synchronized( callSeq ){
			String mapInstanceKey = StateUtils.getMapInstanceKey( state );
		    
            try {
            	MapWrapper mapWrapper = MapStore.getMapWrapper( mapInstanceKey, null );
    			
		    	Workspace workspace = mapWrapper.getWorkspace();
		    	Geoset geoset = workspace.getGeoset();
		    	
	    		// layerId wins when both parameters are present. A non-numeric value makes
	    		// parseInt throw, and the finally block still releases the key.
	    		if(layerId != null && !layerId.equals("")){
	    			byte [] byt = LegendUtils.generateLegendImage(geoset, Integer.parseInt(layerId));
		    		// When the layer has no legend object the result is null. In that case nothing
		    		// is written and no content type is set, but the method still returns null.
		    		if(byt != null){
		    			response.setContentType("image/gif");
			    		ServletOutputStream os = response.getOutputStream();
		    			os.write(byt);
		    			os.close();
		    		}
		    		return null;
		    	}else if(frameId != null && !frameId.equals("")){
		    		// frameId is an index into the workspace's cartographic legend, matching the
		    		// positions placed in the frameIds list below.
		    		response.setContentType("image/gif");
		    		ServletOutputStream os = response.getOutputStream();
		    		byte[] byt = LegendUtils.generateCartoLegendImage( mapWrapper, Integer.parseInt(frameId) );
		    		os.write(byt);
		    		os.close();
		    		return null;
		    	}
		    	
		    	// The state's legendType attribute overrides the workspace property. Null or
		    	// "standard" selects STANDARD (1), "both" selects BOTH (4), and anything else
		    	// selects CUSTOM (2).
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
		    	// STANDARD fills only the layer lists. Index i stays aligned across the three
		    	// lists, with layerVisibilities applying zoom ranges and layersVisible ignoring
		    	// them.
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
		    	// CUSTOM fills only the frame lists, using each frame's position as its ID and
		    	// taking the two flags from the visibility of the frame's layer.
		    	if((LEGEND_TYPE_CUSTOM & legendType) != 0){
			    	CartographicLegend cartoLegend = mapWrapper.getWorkspace().getCartographicLegend();
					for(int i = 0; cartoLegend != null && i < cartoLegend.size(); i++ ){
			    		Integer frameLayerId = cartoLegend.get(i).getLayerID();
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
		    	
		    	// BOTH (4) fills both sets here; the standard and custom blocks above are skipped
		    	// because 4 shares no bits with 1 or 2.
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
						// A frame is suppressed when its layer appears in layerIds and is visible
						// ignoring zoom. For example, a frame for layer 12 with layer 12 visible
						// gets false, false; otherwise its flags come from isCartoLegendVisible.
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
				
				// Any update parameter, even an empty one, selects the update forward; otherwise
				// success is used.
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
