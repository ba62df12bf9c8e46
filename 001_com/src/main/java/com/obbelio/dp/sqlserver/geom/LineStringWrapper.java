/*
 * Presents a decoded line string as a vector geometry made of exactly one point list, built over
 * the whole geometry.
 */
package com.obbelio.dp.sqlserver.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LineStringWrapper extends AbstractVectorGeometry {

	private static Log log = LogFactory.getLog(LineStringWrapper.class);

	/**
	 * Counts point lists already handed out: 0 before the first call to getNextPointList, 1 after
	 * it.
	 */
	private int c;
	
	public LineStringWrapper(InputStream is, CoordTransform coordTransform)
			throws Exception {
		super(is, coordTransform);

	}

	/**
	 * 
	 * @see VectorGeometry#getType()
	 */
	public int getType() {
		return TYPE_LINE;
	}

	/**
	 * @see VectorGeometry#getPointListCount()
	 */
	public int getPointListCount() throws Exception {
		return 1;	
	}

	/**
	 * @see VectorGeometry#getNextPointList()
	 */
	public PointList getNextPointList() throws Exception {
		PointList pointList = null;
			// Only the first call after construction or rewind returns a list; later calls return
			// null until rewind resets the counter.
			if (c == 0) {
			    pointList =  new PointListImpl(super.getGeometry(), super.coordTransform);			
				c++;
			}
		return pointList;
		
		}

	public void rewind() throws Exception {
		c=0;	
	}

}
