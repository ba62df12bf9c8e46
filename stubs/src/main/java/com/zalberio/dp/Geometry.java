/* Stand-in for the mapping engine: a geometry in a coordinate system. Types: 1 point, 2 line, 3 region. */
package com.zalberio.dp;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public interface Geometry {

    int TYPE_POINT = 1;
    int TYPE_LINE = 2;
    int TYPE_REGION = 3;

    int getType();

    CoordSys getCoordSys();

    DoubleRect getBounds() throws Exception;

    DoublePoint getLabelPoint(DoublePoint point) throws Exception;

    Geometry getCopy() throws Exception;
}
