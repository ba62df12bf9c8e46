/*
 * Presents a JTS point as a point geometry. getPoint copies its x and y and transforms them, and
 * getBounds merges that single transformed point into a fresh rectangle.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Point;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.InputStream;

import org.apache.log4j.Logger;

public class PointWrapper extends AbstractPointGeometry {
	
	private static Logger log = Logger.getLogger(PointWrapper.class);


	public PointWrapper(InputStream is, CoordTransform coordTransform)
			throws Exception {
		super(is, coordTransform);
	}

	/**
	 * 
	 * @see PointGeometry#getPoint(DoublePoint)
	 */
	public 	DoublePoint getPoint(DoublePoint point) throws Exception {
		log.debug("getPoint(DoublePoint point)");
		// Reuses the caller's object when one is given and allocates one otherwise. Either way,
		// the same object is returned.
		if (point == null) {
			point = new DoublePoint();
		}
		
		// Throws ClassCastException unless the decoded WKB is a point, because GeometryUtils
		// chooses this class by type name only.
		Point jtsPoint = (Point) super.getGeometry();	
			
		point.x = jtsPoint.getX();
		point.y = jtsPoint.getY();
		
		super.coordTransform.forward(point);
		
		return point;
	}
	
	public DoubleRect getBounds() throws Exception {
		// rewind is the empty AbstractPointGeometry version, so these calls leave state untouched.
		super.rewind(); // important for bounds methods
		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();
		PointGeometry pg = this;
		DoublePoint dp = pg.getPoint(null);
		doubleRect.merge(dp);
		super.rewind();			
		log.debug("doubleRect=" + doubleRect.toString());		
		return doubleRect;
	}
}
