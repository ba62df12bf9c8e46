/*
 * Collects column values for point features whose symbol lies under a screen point. execute turns
 * a square buffer of MAX_SYMBOL_SIZE pixels around the point into numeric map coordinates and
 * fetches candidates by bounding rectangle. It confirms each candidate with the layer's HitCommand
 * and appends one list of values per hit, ordered like columns, to the inherited elements list.
 * The inherited colNames field first holds the requested column vector. After the search it is
 * rebuilt from the returned table info, so column matching runs against the columns actually
 * returned.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchPointInfoCommand extends SearchAtPointInfoCommand {
    private static final Log log = LogFactory.getLog(SearchPointInfoCommand.class);
	/**
	 * Buffer size in pixels, large enough to reach features whose symbol, not just their exact
	 * position, lies under the cursor.
	 */
	private final int MAX_SYMBOL_SIZE =36;  // Nombre de pixels autour du point (x,y) pour rechercher des informations

	/**
	 * One QueryParams instance is shared by every search, and its last argument asks for
	 * bounding-rectangle (mbr) matching.
	 */
	private static final QueryParams QP_WITH_GEOM = new QueryParams(true, true, true, false, false, SearchType.mbr);

	/**
	 * Recherche les points touches autour du point (x,y) et ajoute les valeurs des colonnes aux elements.
	 */
	public void execute() throws Exception {
		mapJ = mapWrapper.getMapJ();
		layer = (FeatureLayer)mapJ.getLayers().get(layerI.getLayerID() + "");
		log.debug("layer=" +layerI.getName());
		
		List featureResults = null;
		
		DoubleRect pointBufferScreen = buildPointBuffer(MAX_SYMBOL_SIZE);
		// The display system becomes the numeric one, so the buffer is transformed into display
		// coordinates.
		mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
		DoubleRect pointBufferNum = mapJ.transformScreenToNumeric(pointBufferScreen);
		
		colNames = super.buildColumnNamesVector(layer);

		FeatureSet featureSet = layer.searchWithinRectangle(colNames, pointBufferNum, QP_WITH_GEOM);
		try {
			TableInfo tableInfo = featureSet.getTableInfo();
			// Column names now come from the table info of the returned set rather than from the
			// request.
			colNames = new Vector();
			for(int i=0;i<tableInfo.getColumnCount(); i++) {
				colNames.addElement(tableInfo.getColumnName(i));
			}
			Feature feature = null;
			int count=0;
			long startTime = System.currentTimeMillis();
			while (true) {
				feature=featureSet.getNextFeature();
				if (feature == null)
					break;
				count++;
				featureResults = new LinkedList();

				// Test de hit
				if (isFeatureHit(feature, layer)) {

					// Recherche des colonnes dans l'objet
					if (searchType == TOP) {
						// In TOP mode an earlier hit is cleared, so only the last hit feature read
						// survives.
						if (elements.size()>0)  elements.clear();
					}

					for (int j=0; j<columns.size(); j++) {

						String column = ((String)columns.get(j)).trim();
						String featureValue = null;
						// A blank column name asks for the layer's default feature value. A name
						// found nowhere, compared without case, yields "".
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
					// ALL mode stops after LIMIT hits. TOP mode keeps reading every candidate.
					if (elements.size() == SearchAtPointInfoCommand.LIMIT) break;
				}
			}
		} finally {
			// Disposing in finally frees the feature set even if a hit test or attribute read
			// throws.
			featureSet.dispose();
		}
	}
    protected boolean isFeatureHit(Feature feature, FeatureLayer layer) throws Exception {
        boolean hit = false;
        HitCommand hitCmd = HitCommandFactory.create(layer);
        return hitCmd.isHit(mapWrapper, layer, feature, pointX, pointY);
    }
}
