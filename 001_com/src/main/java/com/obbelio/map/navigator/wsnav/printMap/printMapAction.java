/*
 * Serves the print view for the session State stored under the "token" parameter. A "layerId"
 * parameter makes it write one layer's legend image bytes, and a "frameId" parameter makes it
 * write one cartographic legend frame. With neither, it puts legend ids, the State as JSON and the
 * request parameters into request attributes and forwards to "default". For any basemap other than
 * the two BaseLayer types, fitMapToGoogle first snaps the zoom and copies the new bounds into the
 * State. Map work runs under the MapWrapper's lock, and the map instance key is released in
 * finally.
 */
package com.obbelio.map.navigator.wsnav.printMap;

import com.obbelio.map.navigator.wsnav.BaseLayer;
import com.obbelio.map.navigator.wsnav.LegendUtils;
import com.obbelio.map.om.CartographicLegend;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.ws.entity.Bounds;
import com.obbelio.map.ws.entity.EntityFactory;
import com.obbelio.map.ws.entity.State;
import com.obbelio.map.ws.entity.StateUtils;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class printMapAction extends Action {
	private static final Log log = LogFactory.getLog(printMapAction.class);

	public ActionForward execute(ActionMapping mapping, ActionForm form,HttpServletRequest request, HttpServletResponse response) throws Exception {
		String token = request.getParameter("token");
		State state = (State) request.getSession().getAttribute(token);
		String mapInstanceKey = StateUtils.getMapInstanceKey(state);

		try {
			MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, null);
			synchronized(mapWrapper){				
				Workspace workspace = mapWrapper.getWorkspace();
				String overviewDiv = request.getParameter("overviewDiv");
	
				String layerId = request.getParameter("layerId");
				String frameId = request.getParameter("frameId");
				
				String basemap = request.getParameter("basemap");
				// A null basemap and the two BaseLayer types leave the zoom as it is; any other
				// value snaps it before the legend or page is produced.
				if(basemap != null && !basemap.equals(BaseLayer.BASE_LAYER_TYPE_KMS) && !basemap.equals(BaseLayer.BASE_LAYER_TYPE_GEOGRATIS))
					fitMapToGoogle(request, state, mapWrapper.getMapJ());					
				
				Geoset geoset = mapWrapper.getWorkspace().getGeoset();
				//Here we manage the legends
				//We want to write the legend. So we write its byte[] representation as output
				if (!(layerId == null || layerId.equals(""))) {
					ServletOutputStream os = response.getOutputStream();
					os.write(LegendUtils.generateLegendImage(geoset,Integer.parseInt(layerId)));
					os.close();
				} else if (!(frameId == null || frameId.equals(""))) {
					ServletOutputStream os = response.getOutputStream();
					os.write(LegendUtils.generateCartoLegendImage(mapWrapper, Integer.parseInt(frameId)));
					os.close();							
				} else {
					List<Integer> layerIds = new ArrayList<Integer>();
					List<Boolean> layerVisibilities = new ArrayList<Boolean>();
					// A null legendType counts as "standard"; the condition below is its exact
					// complement, so at most one of the two id lists is filled.
					if (workspace.getProperty("legendType") == null || workspace.getProperty("legendType").equals("standard")) {
						//Here we get the visible layers (even in sub group/folder)
						for (int i = 0; i < geoset.size(); i++) {
							// Only layers that LegendUtils.isVisible accepts are listed, so
							// layerVisibilities is all true and runs parallel to layerIds.
							if (LegendUtils.isVisible(mapWrapper, geoset.layerAt(i),false)) {
								layerVisibilities.add(true);
								layerIds.add(geoset.layerAt(i).getLayerID());
							}
						}
					}
					
					List<Integer> frameIds = new ArrayList<Integer>();
					List<Boolean> frameVisibilities = new ArrayList<Boolean>();
					if (workspace.getProperty("legendType") != null	&& !workspace.getProperty("legendType").equals("standard")) {
						CartographicLegend cartoLegend = mapWrapper.getWorkspace().getCartographicLegend();
						// A null cartographic legend leaves both frame lists empty; otherwise
						// every frame index from 0 to size minus 1 is listed as visible.
						for (int i = 0; cartoLegend != null && i < cartoLegend.size(); i++) {
							frameIds.add(i);
							frameVisibilities.add(true);
						}
					}
	
					request.setAttribute("layerIds", layerIds);
					request.setAttribute("layerVisibilities", layerVisibilities);
					request.setAttribute("frameIds", frameIds);
					request.setAttribute("frameVisibilities", frameVisibilities);
	
					request.setAttribute("state", EntityFactory.createJSONObject(state).toString());
					request.setAttribute("token", token);
					request.setAttribute("overviewDiv", overviewDiv);
					request.setAttribute("workspace", workspace);
					request.setAttribute("maptype", request.getParameter("maptype"));
					request.setAttribute("basemap", request.getParameter("basemap"));
					request.setAttribute("key", request.getParameter("key"));
	
					return mapping.findForward("default");
				}
				// The legend branches have already written and closed the output stream, so no
				// forward is returned.
				return null;
			} 
		} finally {
			StateUtils.releaseMapInstanceKey(state, mapInstanceKey);
			
		}
	}	
	
	/**
	 * Temporarily switches the map to meters, replaces its zoom with the closest value that
	 * GoogleUtils.getClosestZoom finds for the device width, and copies the resulting map bounds
	 * into the State's Bounds. The original distance unit is restored in finally, even if a step
	 * throws.
	 */
	public void fitMapToGoogle(HttpServletRequest request, State state, MapJ mapj) throws Exception {
			
			LinearUnit backupUnit = mapj.getDistanceUnits();
			try
			{

				mapj.setDistanceUnits(LinearUnit.meter);
				
				double zoom = mapj.getZoom();

				double correctedZoom = GoogleUtils.getClosestZoom(
						zoom, mapj.getDeviceBounds().width());

				log.debug("corrected zoom: " + correctedZoom);

				mapj.setZoom(correctedZoom);

				// The State keeps its own Bounds, so the snapped extent is copied field by field
				// from the map's bounds.
				Bounds bounds = new Bounds();
				bounds.setXmin(mapj.getBounds().xmin);
				bounds.setYmin(mapj.getBounds().ymin);
				bounds.setXmax(mapj.getBounds().xmax);
				bounds.setYmax(mapj.getBounds().ymax);
				
				state.setBounds(bounds);
				
				
			} finally {
				mapj.setDistanceUnits(backupUnit);
			}
		}	
	
	
}
