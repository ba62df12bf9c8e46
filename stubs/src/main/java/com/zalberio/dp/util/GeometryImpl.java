/* Stand-in for the mapping engine: the base of the in-memory geometries. */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.util.DoublePoint;

public abstract class GeometryImpl implements Geometry {

    protected int type;
    protected CoordSys coordSys;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public CoordSys getCoordSys() {
        return coordSys;
    }

    public void setCoordSys(CoordSys coordSys) {
        this.coordSys = coordSys;
    }

    /** The centre of the bounds. */
    public DoublePoint getLabelPoint(DoublePoint point) throws Exception {
        com.zalberio.util.DoubleRect r = getBounds();
        if (point == null) {
            point = new DoublePoint();
        }
        point.x = (r.xmin + r.xmax) / 2;
        point.y = (r.ymin + r.ymax) / 2;
        return point;
    }
}
