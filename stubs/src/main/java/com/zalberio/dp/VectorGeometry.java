/* Stand-in for the mapping engine: a line or region geometry made of point lists. */
package com.zalberio.dp;

public interface VectorGeometry extends Geometry {

    int getPointListCount() throws Exception;

    /** The next point list, or null after the last one. */
    PointList getNextPointList() throws Exception;

    void rewind() throws Exception;
}
