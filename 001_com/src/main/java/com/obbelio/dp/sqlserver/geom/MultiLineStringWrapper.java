/*
 * Presents a decoded multi-line-string as a vector geometry with one point list per member line,
 * returned one at a time by a lazily created iterator that rewind discards.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollectionIterator;
import com.vividsolutions.jts.geom.MultiLineString;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import java.io.InputStream;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class MultiLineStringWrapper extends AbstractVectorGeometry {

	private static Logger log = Logger.getLogger(MultiLineStringWrapper.class);

	
	/**
	 * Null until the first getNextPointList call after construction or rewind.
	 */
	private Iterator it;
	
	public MultiLineStringWrapper(InputStream is,
			CoordTransform coordTransform) throws Exception {
		super(is, coordTransform);

	}

	public int getType() {
		return TYPE_LINE;
	}

	public int getPointListCount() throws Exception {
		MultiLineString multiLineString = (MultiLineString) super.getGeometry();
		// Gives the number of member lines, which matches how many non-null lists getNextPointList
		// returns after the first element is skipped.
		return multiLineString.getNumGeometries();
	}

	public PointList getNextPointList() throws Exception {
		PointList pointList = null;
		if (it == null) {
			it = new GeometryCollectionIterator(super.getGeometry());
			// GeometryCollectionIterator returns the collection itself before its members, so this
			// first element is discarded.
			it.next(); // first hit is the geometry itself
		}
		if (it.hasNext()) {
			Geometry nextGeometry = (Geometry) it.next();
			pointList =  new PointListImpl(nextGeometry, super.coordTransform);			
		}
		return pointList;
	}
	
	public void rewind() throws Exception {
		it = null;	
	}
	
}
