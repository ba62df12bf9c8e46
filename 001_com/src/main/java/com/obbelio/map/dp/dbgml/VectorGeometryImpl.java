/*
 * A geometry made of a list of PointList objects with a type, coordinate system and bounds all
 * given by the caller. The lists are read one at a time through an internal cursor.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class VectorGeometryImpl extends com.zalberio.dp.util.VectorGeometryImpl implements VectorGeometry {
    private List pointList = null;
    /**
     * Cursor used by getNextPointList; rewind replaces it with a fresh iterator at the start.
     */
    private Iterator pointIterator = null;
    private int type;
    private double xmin = 0;
    private double ymin = 0;
    private double xmax = 0;
    private double ymax = 0;
    private CoordSys coordSys;

    public VectorGeometryImpl(List pointList, int type, CoordSys coordSys, double xmin, double ymin, double xmax, double ymax) {
        this.pointList = pointList;
        pointIterator = pointList.iterator();
        this.type = type;
        this.xmin = xmin;
        this.ymin = ymin;
        this.xmax = xmax;
        this.ymax = ymax;
        this.coordSys = coordSys;
    }

    /**
     * The bounds come straight from the constructor arguments; nothing is computed from the
     * points.
     */
    public DoubleRect getBounds() {
        return new DoubleRect(xmin, ymin, xmax, ymax);
    }
    public CoordSys getCoordSys() {
        return coordSys;
    }

    /**
     * The copy shares the same point list but starts its own cursor at the beginning, however far
     * this one has advanced.
     */
    public Geometry getCopy() throws Exception {
        return new VectorGeometryImpl(pointList, type, coordSys, xmin, ymin, xmax, ymax);
    }

    public DoublePoint getLabelPoint(DoublePoint doublePoint) {
        return null;
    }


    public PointList getNextPointList() {
        // Returns null instead of throwing once every list has been returned, until rewind is
        // called.
        try {
            return (PointList) pointIterator.next();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    /**
     * Counts all lists, whatever the cursor position.
     */
    public int getPointListCount() {
        return pointList.size();
    }

    public int getType() {
        return type;
    }

    public void rewind() {
        pointIterator = pointList.iterator();
    }
}
