/*
 * Reads every point list of a vector geometry once, at construction, into flat x,y arrays.
 * getGeneralPath then turns those arrays into a java.awt path, with one closed subpath per list,
 * in a given display coordinate system. LocationBaseDrilldownManager uses that path as the drilled
 * area's outline and as the source of its zoom bounds.
 */
package com.obbelio.map.tools.drilldown.server;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;

import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * the points are read in the native coordinate system of the geometry
 * getGeneralPath transforms them to the display coordinate system
 */

public class Polygon {
    VectorGeometry geom;

    /**
     * One double[] per point list, with x and y interleaved.
     */
    List list = new ArrayList();

    public Polygon(VectorGeometry geom) throws Exception {
        this.geom = geom;
        this.extractPoints();
    }

    /**
     * getNextPointList advances through the geometry, so this reading happens once; a list of 4
     * points gives an array of 8 doubles.
     */
    private void extractPoints() throws Exception {
        int pointListCount = geom.getPointListCount();
        for (int i = 0; i < pointListCount; i++) {
            PointList pointList = geom.getNextPointList();
            int pointCount = pointList.getPointCount();
            double[] points = new double[pointCount * 2];
            pointList.getNextPoints(points, 0, pointCount);
            list.add(points);
        }
    }

    public GeneralPath getGeneralPath(CoordSys displayCoordsys) {
        CoordTransform transform = new CoordTransform(geom.getCoordSys(), displayCoordsys);
        GeneralPath path = new GeneralPath();
        for (Iterator it = list.iterator(); it.hasNext();) {
            double points[] = (double[]) it.next();
            // The transform is skipped when the geometry and the display share the same coordinate
            // system.
            if (!transform.isIdentity()) {
                transform.forward(points, points.length / 2);
            }
            // Each array becomes its own subpath: a moveTo at the first point, a lineTo for each
            // later point, then closePath; coordinates are narrowed to float.
            path.moveTo((float) points[0], (float) points[1]);
            for (int i = 1; i < points.length / 2; i++) {
                path.lineTo((float) points[i * 2], (float) points[i * 2 + 1]);
            }
            path.closePath();
        }
        return path;
    }

    public double[][] getCoords() {
        // The returned rows are the stored arrays themselves, not copies.
        double coords[][] = new double[list.size()][];
        for (int i = 0; i < list.size(); i++) {
            coords[i] = (double[]) list.get(i);
        }
        return coords;
    }

}
