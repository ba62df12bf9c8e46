package com.obbelio.map.tools.browse.select;

import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.util.DoublePoint;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectByRegion extends AbstractSelectBy {

	// set this to number of nodes a line is to be cut into prior to any other
	// processing.

	private static final int NUMBER_NODES_TO_ADD = 10;

	private DoublePoint[] screenPoints;

	private static final QueryParams QP_SIMPLE = new QueryParams(
			SearchType.partial, false, false, false, false, false);

	private static final QueryParams QP_COMPLEX = new QueryParams(
			SearchType.partial, true, true, false, false, false);

	public SelectByRegion() {
	}

	/**
	 * A straight screen edge need not stay straight in the layer's coordinate system, so each edge
	 * is densified first. The local screenPoints hides the field from here on.
	 */
	public FeatureSet select(FeatureLayer layer) throws Exception {
		// add intermediate nodes to each edge of the polygon before
		// transforming it to numeric coordinates

		DoublePoint[] screenPoints = (DoublePoint[]) redefine(
				Arrays.asList(this.screenPoints)).toArray(new DoublePoint[0]);

		mapWrapper.getMapJ().setNumericCoordSys(
				layer.getTableInfo().getCoordSys());

		// x and y are stored as interleaved pairs.
		double[] dpoints = new double[screenPoints.length * 2];

		VectorGeometry region;

		for (int i = 0; i < screenPoints.length; i++) {

			DoublePoint dp = mapWrapper.getMapJ().transformScreenToNumeric(
					screenPoints[i]);

			dpoints[i * 2] = dp.x;
			dpoints[i * 2 + 1] = dp.y;
		}

		// geometry type 3 is a region
		region = new VectorGeometryImpl(Geometry.TYPE_REGION, mapWrapper
				.getMapJ().getNumericCoordSys(),
				new PointListImpl[] { new PointListImpl(dpoints) });

		// A search that is not supported falls back to bounding box plus filter. An SQLException
		// gets one retry with the ring closed. A second failure propagates.
		try {

			return layer.searchWithinRegion(getPrimaryKeyColumnNames(layer),
					region, QP_SIMPLE);

		} catch (UnsupportedOperationException e) {

			FeatureSet featureSet = layer.searchWithinRectangle(
					getPrimaryKeyColumnNames(layer), region.getBounds(),
					QP_COMPLEX);

			FeatureFilterPartial sbfp = new FeatureFilterPartial();

			sbfp.setEnclosingRegion(region);

			return new FilteredFeatureSet(featureSet, sbfp);

		} catch (SQLException ex) {

			// retry with the ring explicitly closed by repeating the first
			// point

			dpoints = new double[screenPoints.length * 2 + 2];

			for (int i = 0; i < screenPoints.length; i++) {

				DoublePoint dp = mapWrapper.getMapJ()
						.transformScreenToNumeric(screenPoints[i]);

				dpoints[i * 2] = dp.x;
				dpoints[i * 2 + 1] = dp.y;
			}

			DoublePoint firstDp = mapWrapper.getMapJ()
					.transformScreenToNumeric(screenPoints[0]);

			dpoints[dpoints.length - 2] = firstDp.x;
			dpoints[dpoints.length - 1] = firstDp.y;

			region = new VectorGeometryImpl(Geometry.TYPE_REGION, mapWrapper
					.getMapJ().getNumericCoordSys(),
					new PointListImpl[] { new PointListImpl(dpoints) });

			return layer.searchWithinRegion(getPrimaryKeyColumnNames(layer),
					region, QP_SIMPLE);

		}
	}

	/**
	 * Calculate linear equation for each segment of the closed polygon and
	 * add NUMBER_NODES_TO_ADD - 1 evenly spaced nodes between its two ends.
	 * 
	 * @param points the polygon points
	 * @return List the points with the added nodes
	 */
	static final List redefine(final List points) throws Exception {

		// Each input point yields itself plus NUMBER_NODES_TO_ADD - 1 nodes. Example: 3 points
		// give 30, so the capacity is exact. An empty list gives an empty result.
		List newPoints = new ArrayList(points.size() * NUMBER_NODES_TO_ADD);

		DoublePoint nextPoint;

		int size = points.size();

		for (int i = 0; i < size; i++) {

			DoublePoint point = (DoublePoint) points.get(i);

			double x1 = point.x;
			double y1 = point.y;

			if (i != size - 1) {

				nextPoint = (DoublePoint) points.get(i + 1);
			} else {

				// The last point pairs with the first, so the closing edge is densified too.
				nextPoint = (DoublePoint) points.get(0);
			}

			double x2 = nextPoint.x;
			double y2 = nextPoint.y;
			// m is infinite for a vertical edge, and NaN when both ends are equal. The loop below
			// handles both by stepping along y.
			double m = (y2 - y1) / (x2 - x1);
			double b = y1 - m * x1;

			newPoints.add(new DoublePoint(x1, y1));

			// starts with 1 because we already added the first point

			for (int j = 1; j < NUMBER_NODES_TO_ADD; j++) {

				// Example: (0,0) to (0,10) adds y = 1 through 9 at x = 0.
				if (Double.isNaN(m) || Double.isInfinite(m)) {

					// vertical line case : x = x1

					double y = y1 + (y2 - y1) / NUMBER_NODES_TO_ADD * j;

					newPoints.add(new DoublePoint(x1, y));

				} else {

					// all other case

					double x = x1 + (x2 - x1) / NUMBER_NODES_TO_ADD * j;

					double y = m * x + b;

					newPoints.add(new DoublePoint(x, y));
				}
			}
		}

		return newPoints;
	}

	/**
	 * The array is kept by reference. A null array fails in select at Arrays.asList.
	 */
	public void setScreenPoints(DoublePoint[] screenPoints) {
		this.screenPoints = screenPoints;
	}
}
