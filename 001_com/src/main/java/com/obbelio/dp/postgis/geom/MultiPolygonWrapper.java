/*
 * Presents a PostGIS MultiPolygon as a region geometry by walking every ring of every polygon in
 * turn. The polygon and ring cursors advance with each call, and rewind resets them. The ring
 * total is computed once and cached.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.dp.PointList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.LinearRing;
import org.postgis.MultiPolygon;
import org.postgis.Polygon;

public class MultiPolygonWrapper extends AbstractVectorGeometry {

	private static Log log = LogFactory.getLog(MultiPolygonWrapper.class);

	// polygon indexes corresponds to the parts of the multipolygon
	private int polygonNumber;

	// ring indexes corresponds to the ringslist of each polygon
	private int ringNumber;
	/**
	 * -1 means not yet computed. rewind does not clear it.
	 */
	private int pointListCount = -1;

	public PointList getNextPointList() throws Exception {

		MultiPolygon mpolygon = (MultiPolygon) super.getPGgeometry();

		Polygon polygon = mpolygon.getPolygon(polygonNumber);

		if (polygon == null) {
			return null;
		}

		// Once the rings of this polygon are used up, the call moves to the next polygon and
		// recurses. With 2 and 1 rings, the calls yield p0r0, p0r1, p1r0, and then the polygon at
		// index 2 is looked up.
		if (ringNumber >= polygon.numRings()) {
			polygonNumber++;
			ringNumber = 0;
			return getNextPointList();
		}

		LinearRing lr = polygon.getRing(ringNumber);

		ringNumber++;
		return new PointListImpl(lr, super.coordTransform);
	}

	public int getPointListCount() throws Exception {

		if (pointListCount == -1) {
			// Sums the rings of all polygons; 2 and 1 rings give 3.
			pointListCount = 0;
			MultiPolygon mpolygon = (MultiPolygon) super.getPGgeometry();
			for (int i = 0; i < mpolygon.numPolygons(); i++) {
				pointListCount += mpolygon.getPolygon(i).numRings();
			}
		}

		return pointListCount;
	}

	public int getType() {
		return TYPE_REGION;
	}

	public void rewind() throws Exception {
		polygonNumber = 0;
		ringNumber = 0;
	}
}
