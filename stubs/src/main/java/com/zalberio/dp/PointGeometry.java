/* Stand-in for the mapping engine: a point geometry. */
package com.zalberio.dp;

import com.zalberio.util.DoublePoint;

public interface PointGeometry extends Geometry {

    /** Fills and returns the given point (a new one when null). */
    DoublePoint getPoint(DoublePoint point) throws Exception;
}
