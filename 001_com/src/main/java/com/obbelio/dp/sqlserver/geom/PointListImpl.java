/*
 * Exposes the coordinates of one JTS geometry as a point list, writing them as interleaved x,y
 * doubles and then passing the block through the coordinate transform.
 */
package com.obbelio.dp.sqlserver.geom;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import org.apache.log4j.Logger;

public class PointListImpl implements PointList {
    

	private static Logger log = Logger.getLogger(PointListImpl.class);

    // order Geometry to iterate on points
    private Geometry points;
    private CoordTransform coordTransform;

    protected PointListImpl(Geometry points, CoordTransform coordTransform)
 {
        this.points = points;
        this.coordTransform = coordTransform;
    }

    public int getPointCount() throws Exception {
        return this.points.getNumPoints();
    }

    public void getNextPoints(double[] points, int offset, int numPoints)
            throws Exception {
        // The coordinate array is fetched again on every call.
        Coordinate[] coordinates = this.points.getCoordinates();
        // Point i goes to slots 2i and 2i+1; for example, offset 0 with numPoints 3 and
        // coordinates (1,2),(3,4),(5,6) fills [1,2,3,4,5,6]. The loop also stops at the last
        // available coordinate.
        for (int i = offset; i < numPoints && i < coordinates.length; i++) {
            points[i * 2] = coordinates[i].x;
            points[i * 2 +1] = coordinates[i].y;
        }
        this.coordTransform.forward(points, offset, numPoints);
    }
}
