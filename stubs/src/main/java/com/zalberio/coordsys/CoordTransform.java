/* Stand-in for the mapping engine: converts points and rectangles from a source coordinate
 * system (forward) to a destination one, and back (inverse), through longitude/latitude.
 * Non-earth systems convert their units and Affine clauses between each other. */
package com.zalberio.coordsys;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.io.Serializable;

public class CoordTransform implements Serializable {

    /** Points taken along each side of a rectangle to find its transformed bounds. */
    private static final int RECT_STEPS = 8;

    private final CoordSys src;
    private final CoordSys dest;

    public CoordTransform(CoordSys src, CoordSys dest) {
        this.src = src;
        this.dest = dest;
    }

    public CoordSys getSrcCoordSys() {
        return src;
    }

    public CoordSys getDestCoordSys() {
        return dest;
    }

    /** True when the two systems are the same, so points do not change. */
    public boolean isIdentity() {
        return src == null || dest == null || src.equivalent(dest);
    }

    private static void convert(CoordSys from, CoordSys to, double[] p) {
        if (from == null || to == null || from.equivalent(to)) {
            return;
        }
        if (!from.isEarth() || !to.isEarth()) {
            if (!from.isEarth() && !to.isEarth()) {
                from.undoAffine(p);
                double f = from.getUnits().getMeters() / to.getUnits().getMeters();
                p[0] *= f;
                p[1] *= f;
                to.applyAffine(p);
            }
            return;
        }
        from.toLongLat(p);
        to.fromLongLat(p);
    }

    private static void convert(CoordSys from, CoordSys to, DoublePoint in, DoublePoint out) {
        double[] p = {in.x, in.y};
        convert(from, to, p);
        out.set(p[0], p[1]);
    }

    /** Converts numPoints x, y pairs of src, from the point at srcOffset, into dst at dstOffset. */
    private static void convert(CoordSys from, CoordSys to, double[] src, int srcOffset, double[] dst,
            int dstOffset, int numPoints) {
        if (from == null || to == null || from.equivalent(to)) {
            System.arraycopy(src, 2 * srcOffset, dst, 2 * dstOffset, 2 * numPoints);
            return;
        }
        double[] p = new double[2];
        for (int i = 0; i < numPoints; i++) {
            p[0] = src[2 * (srcOffset + i)];
            p[1] = src[2 * (srcOffset + i) + 1];
            convert(from, to, p);
            dst[2 * (dstOffset + i)] = p[0];
            dst[2 * (dstOffset + i) + 1] = p[1];
        }
    }

    /** The bounds of the converted rectangle, found from points along its sides. */
    private static void convert(CoordSys from, CoordSys to, DoubleRect rect) {
        if (from == null || to == null || from.equivalent(to)) {
            return;
        }
        DoubleRect out = new DoubleRect();
        out.initBounds();
        double[] p = new double[2];
        for (int i = 0; i <= RECT_STEPS; i++) {
            double fx = rect.xmin + rect.width() * i / RECT_STEPS;
            double fy = rect.ymin + rect.height() * i / RECT_STEPS;
            double[][] side = {{fx, rect.ymin}, {fx, rect.ymax}, {rect.xmin, fy}, {rect.xmax, fy}};
            for (double[] s : side) {
                p[0] = s[0];
                p[1] = s[1];
                convert(from, to, p);
                out.merge(p[0], p[1]);
            }
        }
        rect.xmin = out.xmin;
        rect.ymin = out.ymin;
        rect.xmax = out.xmax;
        rect.ymax = out.ymax;
    }

    public void forward(DoublePoint point) {
        convert(src, dest, point, point);
    }

    /** Puts into out the conversion of in. */
    public void forward(DoublePoint in, DoublePoint out) {
        convert(src, dest, in, out);
    }

    public void forward(DoubleRect rect) {
        convert(src, dest, rect);
    }

    /** Converts in place the first numPoints x, y pairs. */
    public void forward(double[] points, int numPoints) {
        convert(src, dest, points, 0, points, 0, numPoints);
    }

    /** Converts in place numPoints x, y pairs from the point at offset. */
    public void forward(double[] points, int offset, int numPoints) {
        convert(src, dest, points, offset, points, offset, numPoints);
    }

    /** Puts into out the conversion of the first numPoints x, y pairs of in. */
    public void forward(double[] in, double[] out, int numPoints) {
        convert(src, dest, in, 0, out, 0, numPoints);
    }

    public void inverse(DoublePoint point) {
        convert(dest, src, point, point);
    }

    public void inverse(DoublePoint in, DoublePoint out) {
        convert(dest, src, in, out);
    }

    public void inverse(DoubleRect rect) {
        convert(dest, src, rect);
    }

    public void inverse(double[] points, int numPoints) {
        convert(dest, src, points, 0, points, 0, numPoints);
    }

    public void inverse(double[] points, int offset, int numPoints) {
        convert(dest, src, points, offset, points, offset, numPoints);
    }

    public void inverse(double[] in, double[] out, int numPoints) {
        convert(dest, src, in, 0, out, 0, numPoints);
    }
}
