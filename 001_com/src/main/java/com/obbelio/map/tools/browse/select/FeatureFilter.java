/*
 * Decides per feature whether it is kept; FilteredFeatureSet returns only features for which this
 * yields true.
 */
package com.obbelio.map.tools.browse.select;

import com.zalberio.dp.Feature;

interface FeatureFilter {
	boolean filter(Feature feature) throws Exception;
}
