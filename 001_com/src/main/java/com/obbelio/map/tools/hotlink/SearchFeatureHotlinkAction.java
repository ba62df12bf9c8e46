/*
 * Finds, for a cursor position in screen pixels, the database values of the hotlink-enabled layers
 * under the cursor and groups them per layer into HotLinkSearchResult objects. searchElement gets
 * the map from the session by mapInstanceKey and walks the geoset layers in order. It skips theme
 * layers, layers without the hotlink.enabled workspace property and layers hidden from the user.
 * For each remaining layer it picks a line, point or region search command from the layer's
 * geometry type. The workspace property selectionType decides between stopping at the first layer
 * with a hit ("top") and collecting every eligible layer.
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

public class SearchFeatureHotlinkAction extends SearchFeatureAction {
	public List searchElement(HttpServletRequest request)  throws Exception {
		List hotlinks = new LinkedList();
		int urlCount =0;
		// Recherche du workspace de la carte
		String mapInstanceKey = request.getParameter("mapInstanceKey");		
		MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey, request.getSession());
		Geoset geoset =  mapWrapper.getWorkspace().getGeoset();

		// Recherche du FeatureSet des donnees BD des layers
		MapJ mapJ = mapWrapper.getMapJ();

		// Calcul des coordonnees de la souris relative à la carte.
		int pointX = Integer.parseInt(request.getParameter("cursorX"));
		// Both cursor parameters must be present and integral; a missing or non-numeric value
		// makes parseInt throw before any layer is searched.
		int pointY = Integer.parseInt(request.getParameter("cursorY"));

		for (int i = 0; i < geoset.size(); i++) {
			List tableHotlinks = new LinkedList();
			List columns= new LinkedList(); 
			LayerInterface layerI = geoset.layerAt(i);
			if (!(layerI instanceof ThemeLayer)) {
				if (mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".hotlink.enabled") != null) {
					if (isLayerVisibleToUser(mapWrapper, layerI)) {
						// shc supplies the layer's configured hotlink columns, and the description
						// or tooltip column is then merged in through addColumnToList.
						columns = shc.getBDHotlinks(mapWrapper.getWorkspace(),layerI);
						String descriptionColumn = mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".description");
						String tooltipColumn     = mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink." + layerI.getLayerID() + ".tooltip");
						String idColumn = "";
						// The description column wins unless it is unset or set to the placeholder
						// "Défaut" or "Default". In that case the tooltip column is used. With
						// neither set, the empty name is passed, which the search commands treat
						// as a request for the layer's default feature value.
						if (descriptionColumn!=null && !descriptionColumn.equals("D\u00e9faut") && !descriptionColumn.equals("Default")) {
							idColumn = descriptionColumn;
						} else if (tooltipColumn!=null) {
							idColumn = tooltipColumn;
						}
						columns=addColumnToList(columns, idColumn);
						// A layer with no columns to read is not searched at all.
						if (columns.size()> 0) {

							// The MapJ layer is looked up by the workspace layer ID turned into a
							// string, so both must use the same IDs.
							FeatureLayer mLayer = (FeatureLayer)mapJ.getLayers().get(layerI.getLayerID() + "");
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
							// A geometry other than line, point or region leaves cmd null, and the
							// layer contributes nothing.
							if (cmd !=null) {
								cmd.setResolution(mapWrapper.getWorkspace().getScreenResolution());
                                cmd.setColumns(columns);
                                cmd.setPoints(pointX, pointY);
								cmd.setMapWrapper(mapWrapper);
								cmd.setLayerI(layerI);
								String selectionType = mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.hotlink.selectionType");
								// Without the property, every eligible layer is searched, as with
								// "all".
								if (selectionType==null) selectionType="all";
								// In top mode the first layer returning any row ends the walk and
								// is returned alone, so geoset order decides which layer wins. An
								// empty result moves on to the next layer.
								if (selectionType.equals("top")) {
									tableHotlinks = cmd.search(1);
									if (tableHotlinks.size()!=0) {
										hotlinks.add(new HotLinkSearchResult(layerI.getName(), columns, tableHotlinks));
										
										urlCount=countURL(urlCount,tableHotlinks);
										return hotlinks;
									}
								} else {
									tableHotlinks = cmd.search(2);
									// Here a result is added even when the layer yielded no rows,
									// so the list gets one entry per searched layer.
									hotlinks.add(new HotLinkSearchResult(layerI.getName(), columns, tableHotlinks));
									
									urlCount=countURL(urlCount,tableHotlinks);
								}
							}
						}
					}
				}
			}
		}
		return hotlinks;
	}
	
	public ActionForward getActionForward(ActionMapping mapping) {
		
		String path = mapping.findForward("map.tools.hotlink.SearchFeatureHotlink.success").getPath();
		// false keeps this a server-side forward to the configured success path rather than a
		// redirect.
		return new ActionForward(path, false);
	}
	
		private int countURL(int urlCount,List tableHotlinks) {
		return urlCount;
	}

}
