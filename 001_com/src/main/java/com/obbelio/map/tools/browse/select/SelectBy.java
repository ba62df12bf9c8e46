package com.obbelio.map.tools.browse.select;

import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.FeatureSet;
import com.zalberio.mapj.FeatureLayer;

/**
 * Common interface for classes that perform selection based on some kind of
 * driving feature.  Examples: select all within a circle, a square, a polygon, etc.
 */
interface SelectBy {
    /**
     * Sets the map wrapper for the SelectBy instance.
     * @param mapWrapper
     */
    void setMapWrapper(MapWrapper mapWrapper);

    /**
     * Performs the selection on the given layer.
     * @param layer the FeatureLayer for which to return a FeatureSet
     * @return the FeatureSet that represents the underlying data that was selected
     * @throws Exception
     */
	FeatureSet select(FeatureLayer layer) throws Exception;
}
