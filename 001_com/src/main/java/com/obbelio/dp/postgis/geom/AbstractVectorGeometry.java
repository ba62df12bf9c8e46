/*
 * Shared behaviour for the line and polygon wrappers: a copy through VectorGeometryImpl, no label
 * point, and bounds gathered by walking every point list that the subclass iterator yields.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

abstract class AbstractVectorGeometry extends AbstractGeometry implements
		VectorGeometry {

	private static Log log = LogFactory.getLog(AbstractVectorGeometry.class);

	public Geometry getCopy() throws Exception {
		return new VectorGeometryImpl(this);
	}

	public DoublePoint getLabelPoint(DoublePoint doublePoint) throws Exception {
		return null;
	}

	public DoubleRect getBounds() throws Exception {

		// Resets the subclass cursor so every point list is visited; the second rewind leaves the
		// cursor at the start for the next caller.
		rewind();

		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();

		VectorGeometry vg = this;
		PointList pl = null;

		while ((pl = vg.getNextPointList()) != null) {
			// Points arrive interleaved and already transformed by PointListImpl: 3 points fill 6
			// doubles, with x at 2i and y at 2i+1.
			double[] points = new double[pl.getPointCount() * 2];
			pl.getNextPoints(points, 0, pl.getPointCount());

			for (int i = 0; i < pl.getPointCount(); i++) {
				doubleRect.merge(points[i * 2], points[i * 2 + 1]);
			}
		}

		rewind();
		log.debug("doubleRect=" + doubleRect.toString());
		return doubleRect;
	}
}
