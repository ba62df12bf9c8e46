/*
 * Exposes the vertices of a PostGIS line or ring as an interleaved x,y array, passed through the
 * coordinate transform.
 */
package com.obbelio.dp.postgis.geom;

import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.postgis.Point;
import org.postgis.PointComposedGeom;

public class PointListImpl implements PointList {

    private static Log log = LogFactory.getLog(PointListImpl.class);

    private PointComposedGeom pcg;
    private CoordTransform coordTransform;

    protected PointListImpl(PointComposedGeom pcg, CoordTransform coordTransform) {
        this.pcg = pcg;
        this.coordTransform = coordTransform;
    }

    public int getPointCount() throws Exception {
        return pcg.numPoints();
    }

    /**
     * Copies point i into slots 2i and 2i+1 for i from offset up to numPoints, stopping early if
     * the geometry has fewer points; then forwards the same range through the transform. For 3
     * points at offset 0, points[0..5] are filled.
     */
    public void getNextPoints(double[] points, int offset, int numPoints)
            throws Exception {
        Point[] pgPoints = pcg.getPoints();
        for (int i = offset; i < numPoints && i < pgPoints.length; i++) {
            points[i * 2] = pgPoints[i].x;
            points[i * 2 + 1] = pgPoints[i].y;
        }

        coordTransform.forward(points, offset, numPoints);

    }

}
