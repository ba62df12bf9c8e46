package com.obbelio.map.tools.browse.select;

import com.obbelio.map.graphics.HitCommand;
import com.obbelio.map.graphics.HitCommandFactory;
import com.obbelio.map.graphics.RegionHitCommand;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

/**
 * Selects features by clicking a point.
 * Extends AbstractSelectBy to gain access to the mapWrapper.
 *
 * Non-region layers are searched within a buffer around the point and then
 * filtered by the layer's hit command; region layers are searched by a
 * single pixel rectangle.
 */
public class SelectByPoint extends AbstractSelectBy {

	private static final QueryParams QP_SIMPLE = new QueryParams(
			SearchType.partial, false, false, false, false, false);

	private static final QueryParams QP_COMPLEX = new QueryParams(
			SearchType.partial, true, true, false, false, false);

	private DoublePoint screenPoint;

	public SelectByPoint() {
	}

	/**
	 * Needs setScreenPoint first. Non-region layers get a buffer search, narrowed by a per-feature
	 * hit test. Region layers get a plain one-pixel search with no filter.
	 */
	public FeatureSet select(final FeatureLayer layer) throws Exception {
		MapJ mapJ = mapWrapper.getMapJ();

		final HitCommand hitCommand = HitCommandFactory.create(layer);

		if (!(hitCommand instanceof RegionHitCommand)) {

			// The buffer is sized in screen pixels and converted afterwards, so the click
			// tolerance stays the same on screen at any zoom.
			DoubleRect bufferRectScreen = hitCommand.buildPointBuffer(
					screenPoint.x, screenPoint.y, hitCommand
							.getBufferRectangleSize(), mapWrapper
							.getWorkspace().getScreenResolution());

			DoubleRect pointBufferNum = mapJ
					.transformScreenToNumeric(bufferRectScreen);

			/**
			 * Fetch the features intersecting the buffer rectangle and keep
			 * only those hit by the point.
			 */

			final double hitX = screenPoint.x;
			final double hitY = screenPoint.y;
			FeatureFilter filter = new FeatureFilter() {
				public boolean filter(Feature feature) throws Exception {
					// This uses the point captured when select ran, so changing the point
					// before the set is iterated does not change the result.
					return hitCommand.isHit(mapWrapper, layer, feature,
							hitX, hitY);
				}
			};

			FeatureSet featureSet = layer.searchWithinRectangle(
					getColumnNames(layer), pointBufferNum, QP_COMPLEX);

			return new FilteredFeatureSet(featureSet, filter);

		} else {

			// retrieve the Primary Key column name for the region pick layer

			QueryParams qp = new QueryParams(true, true, false, false, false,
					SearchType.partial);

			// One-pixel rectangle at the click, converted to numeric coordinates.
			DoubleRect pixelRect = mapJ.transformScreenToNumeric(new DoubleRect(
					screenPoint, 1, 1));

			return layer.searchWithinRectangle(getPrimaryKeyColumnNames(layer),
					pixelRect, qp);
		}
	}

	public void setScreenPoint(DoublePoint screenPoint) {
		this.screenPoint = screenPoint;
	}
}
