/*
 * Presents a decoded multi-polygon as a region with one point list per member polygon, handed out
 * through a lazily created iterator that rewind discards. The count of point lists is worked out
 * once and cached.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollectionIterator;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MultiPolygonWrapper extends AbstractVectorGeometry {

	private static Logger log = Logger.getLogger(MultiPolygonWrapper.class);

	/**
	 * -1 marks a count not yet computed; getPointListCount replaces it on first use and keeps the
	 * value after that.
	 */
	int pointListCount = -1; // lazy
	
	private Iterator it;

	public MultiPolygonWrapper(InputStream is, CoordTransform coordTransform)
			throws Exception {
		super(is, coordTransform);
		rewind();
	}

	public PointList getNextPointList() throws Exception {
		PointList pointList = null;
		if (it == null) {
			it = new GeometryCollectionIterator(super.getGeometry());
			// GeometryCollectionIterator returns the multi-polygon itself before its members, so
			// this first element is discarded.
			it.next(); // first hit is the geometry itself
		}
		if (it.hasNext()) {
			Geometry nextGeometry = (Geometry) it.next();
			pointList =  new PointListImpl(nextGeometry, super.coordTransform);			
		}
		return pointList;
	}

	public int getPointListCount() throws Exception {
		if (pointListCount == -1) {
			pointListCount = 0;
			MultiPolygon mpolygon = (MultiPolygon) super.getGeometry();
			for (int i = 0; i < mpolygon.getNumGeometries(); i++) {			
				// Each member polygon adds its own getNumGeometries(), which is 1 for a JTS
				// polygon, so a multi-polygon of 3 polygons gives 3.
				pointListCount += mpolygon.getGeometryN(i).getNumGeometries();
			}
		}		
		return pointListCount;
	}

	public int getType() {
		return TYPE_REGION;
	}
	
	public void rewind() throws Exception {
		it = null;	
	}

}
