package com.obbelio.dp.sqlserver;

import com.vividsolutions.jts.geom.Coordinate;
import com.zalberio.util.DoubleRect;

/**
 * A bounding box that grows to cover every coordinate it is given.
 */
class GrowingRectangle {

	private double xmin = Double.POSITIVE_INFINITY;
	private double ymin = Double.POSITIVE_INFINITY;
	private double xmax = Double.NEGATIVE_INFINITY;
	private double ymax = Double.NEGATIVE_INFINITY;

	public void updateDimensions(Coordinate coordinate) {
		xmin = Math.min(xmin, coordinate.x);
		ymin = Math.min(ymin, coordinate.y);
		xmax = Math.max(xmax, coordinate.x);
		ymax = Math.max(ymax, coordinate.y);
	}

	/**
	 * The box of the coordinates given so far; an empty rectangle when there were none.
	 */
	public DoubleRect getBounds() {
		if (xmin > xmax) {
			return new DoubleRect();
		}
		return new DoubleRect(xmin, ymin, xmax, ymax);
	}
}
