/*
 * Presents a decoded polygon as a region whose point lists come from a GeometryCollectionIterator
 * over it. Since a polygon is not a collection, the iterator returns the polygon itself as its
 * only element, so one point list covers the whole polygon.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollectionIterator;
import com.vividsolutions.jts.geom.Polygon;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class PolygonWrapper extends AbstractVectorGeometry {

	private static Logger log = Logger.getLogger(PolygonWrapper.class);

	private Iterator it;
	
	public PolygonWrapper(final InputStream dis, final CoordTransform coordTransform)
			throws Exception {
		super(dis, coordTransform);

	}
	
	public PointList getNextPointList() throws Exception {
		PointList pointList = null;
		if (it == null) {
			// Unlike the multi-geometry wrappers, no first element is skipped here, because for a
			// single polygon that element is the only one.
			it = new GeometryCollectionIterator(super.getGeometry());
		}
		if (it.hasNext()) {
			Geometry nextGeometry = (Geometry) it.next();
			pointList =  new PointListImpl(nextGeometry, super.coordTransform);			
		}
		return pointList;
	}

	public int getPointListCount() throws Exception {
		Polygon polygon = (Polygon) super.getGeometry();
		// getNumGeometries() on a JTS polygon is 1, which matches the single list that
		// getNextPointList returns.
		return polygon.getNumGeometries();
	}

	public int getType() {
		return TYPE_REGION;
	}

	public void rewind() throws Exception {
		it = null;	
	}

}
