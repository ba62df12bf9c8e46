/*
 * Base for PostGIS point geometries. It reports their type as a point, has no label point, copies
 * them into a PointGeometryImpl, and computes bounds by merging every point of the parsed geometry
 * after passing it through coordTransform.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.Point;

abstract class AbstractPointGeometry extends AbstractGeometry implements
		PointGeometry {

	private static Log log = LogFactory.getLog(AbstractPointGeometry.class);

	public Geometry getCopy() throws Exception {
		return new PointGeometryImpl(this);
	}

	public void rewind() throws Exception {
	};

	/**
	 * No label point is offered; callers get null.
	 */
	public DoublePoint getLabelPoint(DoublePoint doublePoint) throws Exception {
		return null;
	}

	public DoubleRect getBounds() throws Exception {

		// rewind is called before and after the scan, so any iteration state kept by a subclass is
		// reset. Here it does nothing.
		rewind();

		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();

		org.postgis.Geometry geom = super.getPGgeometry();

		// Merges every point of the parsed geometry, transformed as getPoint reports it.
		int count = geom.numPoints();
		for (int i = 0; i < count; i++) {
			Point point = geom.getPoint(i);
			DoublePoint dPoint = new DoublePoint(point.x, point.y);
			// Bounds are therefore in transformed coordinates, not in the raw PostGIS coordinates.
			coordTransform.forward(dPoint);
			doubleRect.merge(dPoint);
		}


		rewind();
		log.debug("doubleRect=" + doubleRect.toString());
		return doubleRect;
	}

	public int getType() {
		return TYPE_POINT;
	}
}
