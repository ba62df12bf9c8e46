/*
 * Finds the layer's features that partly intersect a rectangle drawn on screen. The caller sets
 * the screen rectangle first; select then converts it into the layer's own coordinate system and
 * searches for the layer's primary key columns.
 */
package com.obbelio.map.tools.browse.select;

import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoubleRect;

/**
 * 
 * Searches for features whose bounding rectangle intersects with the specified
 * bounding rectangle.
 * 
 */

public class SelectByRectangle extends AbstractSelectBy {

	private static final QueryParams QP = new QueryParams(SearchType.partial,
			false, false, false, false, false);

	private DoubleRect screenRect;

	public SelectByRectangle() {
	}

	public FeatureSet select(FeatureLayer layer) throws Exception {
		MapJ mapJ = mapWrapper.getMapJ();

		// This must come before the transform below, which converts into the numeric system. The
		// change stays on the shared MapJ after select returns.
		mapWrapper.getMapJ().setNumericCoordSys(
				layer.getTableInfo().getCoordSys());

		// Fetch the features intersecting the rectangle.

		return layer.searchWithinRectangle(getPrimaryKeyColumnNames(layer),
				mapJ.transformScreenToNumeric(screenRect), QP);
	}

	public void setScreenRect(DoubleRect screenRect) {
		this.screenRect = screenRect;
	}
}
