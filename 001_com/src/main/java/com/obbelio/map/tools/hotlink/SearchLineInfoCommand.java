/*
 * Collects column values for line features drawn under a screen point. execute turns a square
 * buffer of MAX_LINE_WIDTH pixels around the point into numeric map coordinates and fetches the
 * features whose bounding rectangle meets it. It keeps only those that the layer's HitCommand
 * reports as hit at the exact pixel. Each hit adds one list of values, ordered like columns, to
 * the inherited elements list.
 */
package com.obbelio.map.tools.hotlink;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoubleRect;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

public class SearchLineInfoCommand extends SearchAtPointInfoCommand {
	/**
	 * Pixel size given to buildPointBuffer. The rectangle only preselects candidates by bounding
	 * box, and isFeatureHit makes the final decision.
	 */
	private final int MAX_LINE_WIDTH = 5;  // Nombre de pixels autour du point (x,y) pour rechercher des informations

	/**
	 * Recherche les lignes touchees autour du point (x,y) et ajoute les valeurs des colonnes aux elements.
	 */
	public void execute() throws Exception {
		mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer)mapJ.getLayers().get(layerI.getLayerID() + "");
		
		List featureResults = null;
		
		DoubleRect pointBufferScreen = buildPointBuffer(MAX_LINE_WIDTH);
		// Setting the numeric system to the display one makes the transformed rectangle come out
		// in display coordinates.
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		DoubleRect pointBufferNum = mapJ.transformScreenToNumeric(pointBufferScreen);
		
		Vector colNames = buildColumnNamesVector(layer);


		FeatureSet featureSet = layer.searchWithinRectangle(colNames, pointBufferNum, new QueryParams(true, true, true,false, false, SearchType.mbr));
		try {
			TableInfo tableInfo = featureSet.getTableInfo();    
			
			for (Feature feature = null; (feature = featureSet.getNextFeature()) != null;) {

				featureResults = new LinkedList();

				// Test de hit
				if (isFeatureHit(feature, layer)) {

					// Recherche des colonnes dans l'objet
					if (searchType == TOP) {
						// In TOP mode each new hit replaces the previous one, so the last hit
						// feature read is what remains.
						if (elements.size()>0)  elements.clear();
					}

					for (int j=0; j<columns.size(); j++) {

						String column = ((String)columns.get(j)).trim();
						String featureValue = null;
						// An empty column name stands for the layer's default value from
						// getFeatureValue. A name not matching any requested column, compared
						// without case, leaves the value empty.
						if (column.equals("")) {
							featureValue = getFeatureValue(feature, layerI);
						} else {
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
					// In ALL mode reading stops once LIMIT results are gathered, while TOP mode
					// reads every candidate.
					if (elements.size() == SearchAtPointInfoCommand.LIMIT) break;
				}
			}
		} finally {
			// The feature set is released in finally, even when reading or a hit test throws.
			featureSet.dispose();
		}
	}
	protected boolean isFeatureHit(Feature feature, FeatureLayer layer) throws Exception {
		boolean hit = false;
		
		HitCommand hitCmd = HitCommandFactory.create(layer);
		return hitCmd.isHit(mapWrapper, layer, feature, pointX, pointY);
	}
}
