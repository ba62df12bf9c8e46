/*
 * Looks up the tooltip text for the feature under a cursor position, taking the first
 * tooltip-enabled, visible, non-theme layer that yields a non-empty value. searchElement gets the
 * map from the session by mapInstanceKey and walks the geoset layers in order. For each layer it
 * builds a line, point or region search command from the geometry type and asks it for one result
 * with the tooltip column alone. checkIfValidTooltip decides whether a layer's result is good
 * enough to stop the walk.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.Table;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.MapJUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SearchFeatureTootipAction extends SearchFeatureAction {
	
	public List searchElement(HttpServletRequest request)  throws Exception {
		List tooltip = new LinkedList();
		int urlCount =0;
		// Recherche du workspace de la carte
		String mapInstanceKey = request.getParameter("mapInstanceKey");		
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		Geoset geoset =  mapWrapper.getWorkspace().getGeoset();

		// Recherche du FeatureSet des donnees BD des layers
		MapJ mapJ = mapWrapper.getMapJ();

		// Calcul des coordonnees de la souris relative à la carte.
		int pointX = Integer.parseInt(request.getParameter("cursorX"));
		int pointY = Integer.parseInt(request.getParameter("cursorY"));

		for (int i = 0; i < geoset.size(); i++) {
			List tableHotlinks = new LinkedList();
			List columns = new LinkedList();
			LayerInterface layerI = geoset.layerAt(i);
			if (!(layerI instanceof ThemeLayer)) {
				if (mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip.enabled") != null) {
					if (isLayerVisibleToUser(mapWrapper, layerI)) {
						String tooltipColumn     = mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip");
						// A layer enabled for tooltips but lacking a tooltip column adds an empty
						// list to the result instead of being searched.
						if ((tooltipColumn == null) || (tooltipColumn.equals(""))) {
							tableHotlinks = new LinkedList();
							tooltip.add(tableHotlinks);
						} else {

							FeatureLayer mLayer = (FeatureLayer)mapJ.getLayers().get(layerI.getLayerID() + "");
							columns.add(tooltipColumn);
							Table table = mapWrapper.getWorkspace().getTable(layerI.getName());
							int geom = MapJUtil.getGeometryType(table, mLayer);
							SearchAtPointInfoCommand cmd=null;
							// 1 = point, 2 = ligne, 3 = region
							if (geom == Geometry.TYPE_LINE) {
								cmd = new SearchLineInfoCommand();
							}else if (geom == Geometry.TYPE_POINT) {
								cmd = new SearchPointInfoCommand(); 
							} else if (geom == Geometry.TYPE_REGION) {
								cmd = new SearchRegionInfoCommand();
							}
							if (cmd !=null) {
								cmd.setResolution(mapWrapper.getWorkspace().getScreenResolution());
                                cmd.setColumns(columns);
                                cmd.setPoints(pointX, pointY);
								cmd.setMapWrapper(mapWrapper);
								cmd.setLayerI(layerI);
								tableHotlinks = cmd.search(1);
								// The command's result replaces the whole list, including any
								// empty entries added earlier for layers without a tooltip column.
								tooltip = tableHotlinks;
							}
							// The walk stops at the first layer whose result passes the check.
							// Otherwise it continues, and the last list assigned is what gets
							// returned.
							if (checkIfValidTooltip(tooltip)) {
								return tooltip;
							}
						}
					}
				}
			}
		}
		return tooltip;
	}
	
	public ActionForward getActionForward(ActionMapping mapping) {
		
		String path = mapping.findForward("map.tools.hotlink.SearchFeatureTooltip.success").getPath();
		return new ActionForward(path, false);
	}

	/**
	 * Only the first feature entry that holds values decides the answer, through its first string.
	 * For example, [[], ["Rue A"]] is valid while [[""], ["Rue A"]] is not. An empty list, or one
	 * whose entries are all empty, is invalid.
	 */
	private boolean checkIfValidTooltip(List tooltip) {
		if (tooltip.size() ==0) return false;
		for(int i=0;i< tooltip.size(); i++) {
			List featureResults = (List)tooltip.get(i);
			if (featureResults.size() > 0) {
				String value = (String) featureResults.get(0);
				if (value.equals("")) {
					return false;
				}
				return true;
			}
		}
		return false;
	}
}
