/*
 * Contract for a post-query filter: its getFilterQueryParams drive the database query, then each
 * fetched geometry passed to isValid decides whether the feature is kept.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.graphics.Rendition;
import com.zalberio.util.DoubleRect;

public interface FeatureFilter {

	int INTERSECT = 1;
	int WITHIN = 2;
	int NO_INTERREACT = 3;

	boolean isValid(Geometry geometry) throws Exception;

	void setGeometry(DoubleRect rect) throws Exception;

	void setGeometry(Geometry geometry) throws Exception;

	void setFeatureRendition(Rendition rendition);

	QueryParams getFilterQueryParams();

	QueryParams getOriginalQueryParams();
}
