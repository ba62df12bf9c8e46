/*
 * Base for line and polygon wrappers. These hand out their coordinates as a sequence of PointLists
 * through getNextPointList, where null means the end, and rewind restarts the sequence. getBounds
 * walks that sequence to merge each transformed point into a rectangle.
 */
package com.obbelio.dp.sqlserver.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * A VectorGeometry (the MapInfo data provider notion) as a list of lists of points.
 * Subclasses wrap the various JTS geometries.
 */

abstract class AbstractVectorGeometry extends AbstractGeometry implements
		VectorGeometry {
	public AbstractVectorGeometry (InputStream is, CoordTransform
        coordTransform) throws Exception {
		super(is, coordTransform);	

	}

	private static Logger log = Logger.getLogger(AbstractVectorGeometry.class);

    public Geometry getCopy() throws Exception {
         return new VectorGeometryImpl(this);
		}

	/**
	 * @see VectorGeometry#getLabelPoint(DoublePoint)
	 */
	public DoublePoint getLabelPoint(DoublePoint point) throws Exception {
		return null; 
	}	
	

	public DoubleRect getBounds() throws Exception {
		// Rewinding first starts the walk at the first list even if an earlier reader stopped
		// midway. The rewind afterwards leaves the cursor at the start for the next reader.
		rewind(); // important for bounds methods
		DoubleRect doubleRect = new DoubleRect();
		doubleRect.initBounds();
		VectorGeometry vg = this;
		PointList pl = null;
        while ((pl = vg.getNextPointList()) != null) {
        	// Points arrive as interleaved x,y pairs, so the buffer holds twice the point count.
        	// For example, 3 points fill indexes 0 to 5, with point i at 2i and 2i+1.
        	double doubles[] = new double[pl.getPointCount() * 2];
        	pl.getNextPoints(doubles, 0, pl.getPointCount());
        	for (int i = 0; i< pl.getPointCount(); i++) {
            	doubleRect.merge(doubles[i * 2],doubles[i * 2 + 1]);
        	}
        }				        
		rewind();			
		log.debug("doubleRect=" + doubleRect.toString());
		return doubleRect;
	}	
}
