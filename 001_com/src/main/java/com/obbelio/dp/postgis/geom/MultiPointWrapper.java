/*
 * Reads only the first point of a MULTIPOINT and transforms it into the destination coordinate
 * system; its bounds come from AbstractPointGeometry and cover every point.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.util.DoublePoint;

import org.postgis.MultiPoint;
import org.postgis.Point;

public class MultiPointWrapper extends AbstractPointGeometry {

	public DoublePoint getPoint(DoublePoint point) throws Exception {

		// Fills the caller's object when one is given, otherwise a new one.
		if (point == null) {
			point = new DoublePoint();
		}

		Point pgpoint = ((MultiPoint) super.getPGgeometry()).getFirstPoint();
		point.x = pgpoint.getX();
		point.y = pgpoint.getY();

		super.coordTransform.forward(point);
		return point;
	}
}
