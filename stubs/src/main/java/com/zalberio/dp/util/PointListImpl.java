/* Stand-in for the mapping engine: a point list held in memory as interleaved x, y values. */
package com.zalberio.dp.util;

import com.zalberio.dp.PointList;

public class PointListImpl implements PointList {

    private final double[] points;

    /** points holds x, y pairs. */
    public PointListImpl(double[] points) {
        this.points = points;
    }

    /** A copy of the points of another list. */
    public PointListImpl(PointList other) throws Exception {
        this.points = new double[other.getPointCount() * 2];
        other.getNextPoints(points, 0, other.getPointCount());
    }

    public int getPointCount() {
        return points.length / 2;
    }

    /** Copies up to numPoints points, from the point at offset, into out from its start; fewer when the list ends. */
    public void getNextPoints(double[] out, int offset, int numPoints) {
        int n = Math.max(0, Math.min(numPoints, getPointCount() - offset));
        System.arraycopy(points, offset * 2, out, 0, n * 2);
    }
}
