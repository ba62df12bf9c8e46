/*
 * Reads a single POINT, transforms it into the destination coordinate system, and builds its
 * bounds from that transformed point.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.Point;

public class PointWrapper extends AbstractPointGeometry {

	private static Log log = LogFactory.getLog(PointWrapper.class);

	public DoublePoint getPoint(DoublePoint point) throws Exception {

		log.trace("getPoint(DoublePoint point)");

		// Fills the caller's object when one is given, otherwise a new one.
		if (point == null) {
			point = new DoublePoint();
		}

		Point pgpoint = (Point) super.getPGgeometry();
		point.x = pgpoint.getX();
		point.y = pgpoint.getY();

		super.coordTransform.forward(point);
		return point;
	}

	/**
	 * Unlike the base class, these bounds use the transformed coordinate from getPoint; a single
	 * point gives a rectangle of zero width and height.
	 */
	public DoubleRect getBounds() throws Exception {

		rewind();

		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();

		PointGeometry pg = this;

		DoublePoint point = pg.getPoint(null);

		doubleRect.merge(point);

		rewind();
		log.debug("doubleRect=" + doubleRect.toString());
		return doubleRect;
	}
}
