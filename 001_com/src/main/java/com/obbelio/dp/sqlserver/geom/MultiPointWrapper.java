/*
 * Presents a JTS multi-point as a single point geometry. getPoint takes the first coordinate only
 * and transforms it, and getBounds merges that one point into a fresh rectangle.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.InputStream;

public class MultiPointWrapper extends AbstractPointGeometry {

	public MultiPointWrapper(InputStream is, CoordTransform coordTransform)
			throws Exception {
		super(is, coordTransform);
	}

	public DoublePoint getPoint(DoublePoint point) throws Exception {
		// A null argument gets a new DoublePoint. Otherwise the caller's object is filled and
		// returned.
		if (point == null) {
			point = new DoublePoint();
		}

		// unclear how to fill up the information at this level only so
		// arbitrarily take the first point

		Coordinate coord = super.getGeometry().getCoordinates()[0];

		point.x = coord.x;
		point.y = coord.y;

		super.coordTransform.forward(point);

		return point;
	}

	public DoubleRect getBounds() throws Exception {
		// rewind is the empty AbstractPointGeometry version, so these calls change nothing.
		super.rewind(); // important for bounds methods
		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();
		PointGeometry pg = this;
		DoublePoint dp = pg.getPoint(null);
		doubleRect.merge(dp);
		super.rewind();
		return doubleRect;
	}

}
