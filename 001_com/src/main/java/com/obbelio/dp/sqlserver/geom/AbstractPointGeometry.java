/*
 * Base for point geometries read from an input stream: it reports the point type and copies itself
 * into a PointGeometryImpl, while label lookup and rewinding do nothing.
 */
package com.obbelio.dp.sqlserver.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.util.DoublePoint;

import java.io.InputStream;

import org.apache.log4j.Logger;

abstract class AbstractPointGeometry extends AbstractGeometry implements
		PointGeometry {

	private static Logger log = Logger.getLogger(AbstractPointGeometry.class);
	
	public AbstractPointGeometry(InputStream is, CoordTransform coordTransform)
			throws Exception {
		super(is, coordTransform);
	}
	
	

    public Geometry getCopy() throws Exception {
         return new PointGeometryImpl(this);
	}
	
	/**
	 * 
	 * @see PointGeometry#getLabelPoint(DoublePoint)
	 */
	public DoublePoint getLabelPoint(DoublePoint point) throws Exception {
		// No label point is computed; callers always get null.
		return null;
	}

	public int getType() {
		return TYPE_POINT;
	}
	
	/**
	 * 
	 * @see PointGeometry#rewind()
	 */
	public void rewind() throws Exception {
	}

}
