/* Stand-in for the mapping engine: a list of points, read as interleaved x, y values. */
package com.zalberio.dp;

public interface PointList {

    int getPointCount() throws Exception;

    /** Copies numPoints points from the point at offset into points, as x, y pairs. */
    void getNextPoints(double[] points, int offset, int numPoints) throws Exception;
}
