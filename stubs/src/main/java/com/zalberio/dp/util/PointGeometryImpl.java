/* Stand-in for the mapping engine: a point geometry held in memory. */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

public class PointGeometryImpl extends GeometryImpl implements PointGeometry {

    private final DoublePoint point;

    public PointGeometryImpl(DoublePoint point, CoordSys coordSys) {
        this.type = TYPE_POINT;
        this.point = new DoublePoint(point.x, point.y);
        this.coordSys = coordSys;
    }

    /** A copy of another point geometry. */
    public PointGeometryImpl(PointGeometry other) throws Exception {
        this(other.getPoint(null), other.getCoordSys());
    }

    public DoublePoint getPoint(DoublePoint out) {
        if (out == null) {
            out = new DoublePoint();
        }
        out.x = point.x;
        out.y = point.y;
        return out;
    }

    public DoubleRect getBounds() {
        return new DoubleRect(point.x, point.y, point.x, point.y);
    }

    public Geometry getCopy() {
        return new PointGeometryImpl(point, coordSys);
    }
}
