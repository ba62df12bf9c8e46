/*
 * Collects column values for region features that contain a screen point. Rather than using a
 * pixel buffer, execute turns the pixel itself into numeric coordinates and asks the layer for the
 * features at that point. It confirms each one with the layer's HitCommand before reading the
 * requested columns into the inherited elements list, one value list per hit.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SearchRegionInfoCommand extends SearchAtPointInfoCommand {

	/**
	 * Recherche les regions contenant le point (x,y) et ajoute les valeurs des colonnes aux elements.
	 */
	public void execute() throws Exception {
		mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer)mapJ.getLayers().get(layerI.getLayerID() + "");
		
		List featureResults = null;
		
		DoubleRect bounds = mapJ.getBounds();
		Vector colNames = buildColumnNamesVector(layer);

		// The point itself is searched, so only regions covering that exact position are
		// candidates.
		FeatureSet featureSet = layer.searchAtPoint(colNames, mapJ.transformScreenToNumeric( new DoublePoint(pointX, pointY)), null);
		
		try {
			TableInfo tableInfo = featureSet.getTableInfo();    
			
			for (Feature feature = null; (feature = featureSet.getNextFeature()) != null;) {

				featureResults = new LinkedList();

				// Test de hit
				if (isFeatureHit(feature, layer)) {

					// Recherche des colonnes dans l'objet
					if (searchType == TOP) {
						// In TOP mode a new hit discards the values gathered for earlier ones,
						// leaving the last hit region read.
						if (elements.size()>0)  elements.clear();
					}


					for (int j=0; j<columns.size(); j++) {
						String column = ((String)columns.get(j)).trim();

						if (searchType == TOP) {
							if (elements.size() > 0) {
								elements.remove(0);
							}
						}
						String featureValue = null;
						if (column.equals("")) {
							featureValue = getFeatureValue(feature, layerI);
						} else {
							// Columns are matched without case. An empty name falls back to
							// getFeatureValue, and an unmatched one gives "".
							for (int i=0;i<colNames.size(); i++) {
								if (((String)colNames.elementAt(i)).equalsIgnoreCase(column)) {
									featureValue = feature.getAttribute(tableInfo.getColumnIndex(column)).getString();
								}
							}
						}
						if (featureValue ==null) featureValue = "";

						featureResults.add(featureValue);
					}
					elements.add(featureResults);
				}
				if (searchType == ALL) {
					// ALL mode stops after LIMIT hits have been gathered.
					if (elements.size() == SearchAtPointInfoCommand.LIMIT) break;
				}
			}
		} finally {
			// The feature set is disposed in finally, whatever the loop throws.
			featureSet.dispose();
		}
	}

	protected boolean isFeatureHit(Feature feature, FeatureLayer layer) throws Exception {
		boolean hit = false;

		HitCommand hitCmd = HitCommandFactory.create(layer);

		return hitCmd.isHit(mapWrapper, layer, feature, pointX, pointY);
	}
}
