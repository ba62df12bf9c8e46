/* Stand-in for the mapping engine: planar tests on points, segments and regions, with x, y
 * coordinates interleaved in double arrays and regions read by the even-odd rule. */
package com.zalberio.util;

import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;

import java.util.ArrayList;
import java.util.List;

public class GeoUtilities {

    /** The bounds of the x, y pairs of coords. */
    public static DoubleRect getBounds(double[] coords) {
        DoubleRect r = new DoubleRect();
        r.initBounds();
        for (int i = 0; i + 1 < coords.length; i += 2) {
            r.merge(coords[i], coords[i + 1]);
        }
        return r;
    }

    /** True when the point lies inside the ring of x, y pairs (closed or not). */
    public static boolean isPointInPolygon(DoublePoint point, double[] coords) {
        boolean inside = false;
        int n = coords.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = coords[2 * i];
            double yi = coords[2 * i + 1];
            double xj = coords[2 * j];
            double yj = coords[2 * j + 1];
            if ((yi > point.y) != (yj > point.y)
                    && point.x < (xj - xi) * (point.y - yi) / (yj - yi) + xi) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** True when the segments p1-p2 and q1-q2 meet, touching included. */
    public static boolean isLineCrossLine(DoublePoint p1, DoublePoint p2, DoublePoint q1, DoublePoint q2) {
        double d1 = cross(q1, q2, p1);
        double d2 = cross(q1, q2, p2);
        double d3 = cross(p1, p2, q1);
        double d4 = cross(p1, p2, q2);
        if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
            return true;
        }
        return (d1 == 0 && onSegment(q1, q2, p1)) || (d2 == 0 && onSegment(q1, q2, p2))
                || (d3 == 0 && onSegment(p1, p2, q1)) || (d4 == 0 && onSegment(p1, p2, q2));
    }

    private static double cross(DoublePoint a, DoublePoint b, DoublePoint c) {
        return (b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x);
    }

    private static boolean onSegment(DoublePoint a, DoublePoint b, DoublePoint c) {
        return c.x >= Math.min(a.x, b.x) && c.x <= Math.max(a.x, b.x)
                && c.y >= Math.min(a.y, b.y) && c.y <= Math.max(a.y, b.y);
    }

    /** The x, y pairs of each point list of a geometry, read from the start. */
    static List<double[]> rings(VectorGeometry geometry) throws Exception {
        List<double[]> rings = new ArrayList<double[]>();
        geometry.rewind();
        PointList pl;
        while ((pl = geometry.getNextPointList()) != null) {
            int n = pl.getPointCount();
            double[] pts = new double[n * 2];
            pl.getNextPoints(pts, 0, n);
            rings.add(pts);
        }
        geometry.rewind();
        return rings;
    }

    private static boolean isPointInRings(DoublePoint point, List<double[]> rings) {
        boolean inside = false;
        for (double[] ring : rings) {
            if (isPointInPolygon(point, ring)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** True when the point lies inside the region, holes left out. */
    public static boolean isPointInRegion(DoublePoint point, VectorGeometry region) throws Exception {
        return isPointInRings(point, rings(region));
    }

    /** True when every point of inner lies inside outer. */
    public static boolean isRegionInRegion(VectorGeometry inner, VectorGeometry outer) throws Exception {
        List<double[]> outerRings = rings(outer);
        DoublePoint p = new DoublePoint();
        for (double[] ring : rings(inner)) {
            for (int i = 0; i + 1 < ring.length; i += 2) {
                p.set(ring[i], ring[i + 1]);
                if (!isPointInRings(p, outerRings)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The centroid of a geometry: the point of a point geometry, the area centroid of a region
     * (holes taken out), the length-weighted centre of a line; the centre of the bounds when the
     * region or line has no area or length.
     */
    public static DoublePoint getCentroid(Geometry geometry, DoubleArrayCache cache) throws Exception {
        if (geometry instanceof PointGeometry) {
            return ((PointGeometry) geometry).getPoint(null);
        }
        if (!(geometry instanceof VectorGeometry)) {
            return geometry.getBounds().center();
        }
        List<double[]> rings = rings((VectorGeometry) geometry);
        boolean region = geometry.getType() == Geometry.TYPE_REGION;
        double sx = 0;
        double sy = 0;
        double total = 0;
        DoublePoint first = new DoublePoint();
        for (double[] ring : rings) {
            int n = ring.length / 2;
            double[] pts = cache.get(ring.length);
            System.arraycopy(ring, 0, pts, 0, ring.length);
            if (region) {
                first.set(pts[0], pts[1]);
                int inside = 0;
                for (double[] other : rings) {
                    if (other != ring && isPointInPolygon(first, other)) {
                        inside++;
                    }
                }
                double sign = inside % 2 == 0 ? 1 : -1;
                double a = 0;
                double cx = 0;
                double cy = 0;
                for (int i = 0; i < n; i++) {
                    int j = (i + 1) % n;
                    double f = pts[2 * i] * pts[2 * j + 1] - pts[2 * j] * pts[2 * i + 1];
                    a += f;
                    cx += (pts[2 * i] + pts[2 * j]) * f;
                    cy += (pts[2 * i + 1] + pts[2 * j + 1]) * f;
                }
                // a is twice the signed area; the centroid of the ring is (cx, cy) / (3 a)
                double area = Math.abs(a) / 2 * sign;
                if (a != 0) {
                    sx += cx / (3 * a) * area;
                    sy += cy / (3 * a) * area;
                    total += area;
                }
            } else {
                for (int i = 0; i + 1 < n; i++) {
                    double len = Math.hypot(pts[2 * i + 2] - pts[2 * i], pts[2 * i + 3] - pts[2 * i + 1]);
                    sx += (pts[2 * i] + pts[2 * i + 2]) / 2 * len;
                    sy += (pts[2 * i + 1] + pts[2 * i + 3]) / 2 * len;
                    total += len;
                }
            }
        }
        return total == 0 ? geometry.getBounds().center() : new DoublePoint(sx / total, sy / total);
    }
}
