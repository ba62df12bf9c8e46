/* Stand-in for the mapping engine: a line or region geometry held in memory as point lists. */
package com.zalberio.dp.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoubleRect;

import java.util.ArrayList;
import java.util.List;

public class VectorGeometryImpl extends GeometryImpl implements VectorGeometry {

    private final List<PointList> pointLists = new ArrayList<PointList>();
    private int next;

    public VectorGeometryImpl() {
    }

    /** type: 2 line, 3 region. */
    public VectorGeometryImpl(int type, CoordSys coordSys, PointList[] pointLists) {
        this.type = type;
        this.coordSys = coordSys;
        for (int i = 0; i < pointLists.length; i++) {
            this.pointLists.add(pointLists[i]);
        }
    }

    /** A copy of another vector geometry; its point lists are read from the start. */
    public VectorGeometryImpl(VectorGeometry other) throws Exception {
        this.type = other.getType();
        this.coordSys = other.getCoordSys();
        other.rewind();
        PointList pl;
        while ((pl = other.getNextPointList()) != null) {
            pointLists.add(new PointListImpl(pl));
        }
        other.rewind();
    }

    public void setPointLists(PointList[] lists) {
        pointLists.clear();
        for (int i = 0; i < lists.length; i++) {
            pointLists.add(lists[i]);
        }
        next = 0;
    }

    public int getPointListCount() {
        return pointLists.size();
    }

    public PointList getNextPointList() {
        return next < pointLists.size() ? pointLists.get(next++) : null;
    }

    public void rewind() {
        next = 0;
    }

    public DoubleRect getBounds() throws Exception {
        DoubleRect r = new DoubleRect();
        r.initBounds();
        for (PointList pl : pointLists) {
            int n = pl.getPointCount();
            double[] pts = new double[n * 2];
            pl.getNextPoints(pts, 0, n);
            for (int i = 0; i < n; i++) {
                r.merge(pts[i * 2], pts[i * 2 + 1]);
            }
        }
        return r;
    }

    public Geometry getCopy() throws Exception {
        VectorGeometryImpl copy = new VectorGeometryImpl();
        copy.type = type;
        copy.coordSys = coordSys;
        for (PointList pl : pointLists) {
            copy.pointLists.add(new PointListImpl(pl));
        }
        return copy;
    }
}
