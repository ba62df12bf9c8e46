/* Stand-in for the mapping engine: circles, buffers, areas and perimeters of geometries. On earth
 * systems, areas and perimeters are measured on the sphere, and circles and buffers are drawn in
 * a local plane in metres around the geometry; non-earth systems are measured in their plane. */
package com.zalberio.util;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

public class GeometryUtils {

    /** Mean radius of the earth, in metres. */
    private static final double EARTH_RADIUS = 6371008.8;
    private static final double METERS_PER_DEGREE = EARTH_RADIUS * Math.PI / 180;
    /** Points of a circle when the caller asks for fewer than 3. */
    private static final int DEFAULT_CIRCLE_POINTS = 100;

    /** A plane in metres around a reference point of a coordinate system. */
    private static final class Frame {
        private final CoordTransform toLongLat;
        private final double lon0;
        private final double lat0;
        private final double cos0;
        private final double meters;

        Frame(CoordSys coordSys, DoublePoint reference) {
            if (coordSys != null && coordSys.isEarth()) {
                toLongLat = new CoordTransform(coordSys, CoordSys.longLatWGS84);
                DoublePoint p = new DoublePoint(reference);
                toLongLat.forward(p);
                lon0 = p.x;
                lat0 = p.y;
                cos0 = Math.cos(Math.toRadians(lat0));
                meters = 1;
            } else {
                toLongLat = null;
                lon0 = 0;
                lat0 = 0;
                cos0 = 1;
                meters = coordSys == null ? 1 : coordSys.getUnits().getMeters();
            }
        }

        void toLocal(double[] pts) {
            if (toLongLat == null) {
                for (int i = 0; i < pts.length; i++) {
                    pts[i] *= meters;
                }
                return;
            }
            toLongLat.forward(pts, pts.length / 2);
            for (int i = 0; i + 1 < pts.length; i += 2) {
                pts[i] = (pts[i] - lon0) * cos0 * METERS_PER_DEGREE;
                pts[i + 1] = (pts[i + 1] - lat0) * METERS_PER_DEGREE;
            }
        }

        void fromLocal(double[] pts) {
            if (toLongLat == null) {
                for (int i = 0; i < pts.length; i++) {
                    pts[i] /= meters;
                }
                return;
            }
            for (int i = 0; i + 1 < pts.length; i += 2) {
                pts[i] = lon0 + pts[i] / (cos0 * METERS_PER_DEGREE);
                pts[i + 1] = lat0 + pts[i + 1] / METERS_PER_DEGREE;
            }
            toLongLat.inverse(pts, pts.length / 2);
        }
    }

    /**
     * A region approximating the circle of the given radius around center, in coordSys, as one
     * closed ring of numPoints points (100 when fewer than 3 are asked).
     */
    public static VectorGeometry createCircularRegion(DoublePoint center, CoordSys coordSys, double radius,
            LinearUnit unit, int numPoints) throws Exception {
        int n = numPoints < 3 ? DEFAULT_CIRCLE_POINTS : numPoints;
        double r = LinearUnit.meter.convert(radius, unit);
        Frame frame = new Frame(coordSys, center);
        double[] c = {center.x, center.y};
        frame.toLocal(c);
        double[] pts = new double[(n + 1) * 2];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            pts[2 * i] = c[0] + r * Math.cos(a);
            pts[2 * i + 1] = c[1] + r * Math.sin(a);
        }
        frame.fromLocal(pts);
        pts[2 * n] = pts[0];
        pts[2 * n + 1] = pts[1];
        return new VectorGeometryImpl(Geometry.TYPE_REGION, coordSys, new PointList[] {new PointListImpl(pts)});
    }

    /** The area of a region, holes taken out, in square units; 0 for other geometries. */
    public static double area(Geometry geometry, LinearUnit unit) throws Exception {
        if (geometry.getType() != Geometry.TYPE_REGION || !(geometry instanceof VectorGeometry)) {
            return 0;
        }
        CoordSys cs = geometry.getCoordSys();
        List<double[]> rings = GeoUtilities.rings((VectorGeometry) geometry);
        double total = 0;
        DoublePoint first = new DoublePoint();
        for (double[] ring : rings) {
            if (ring.length < 6) {
                continue;
            }
            first.set(ring[0], ring[1]);
            int inside = 0;
            for (double[] other : rings) {
                if (other != ring && GeoUtilities.isPointInPolygon(first, other)) {
                    inside++;
                }
            }
            double a = ringArea(ring, cs);
            total += inside % 2 == 0 ? a : -a;
        }
        return total / (unit.getMeters() * unit.getMeters());
    }

    /** The area of one ring in square metres. */
    private static double ringArea(double[] ring, CoordSys cs) {
        int n = ring.length / 2;
        double sum = 0;
        if (cs != null && cs.isEarth()) {
            double[] ll = ring.clone();
            new CoordTransform(cs, CoordSys.longLatWGS84).forward(ll, n);
            for (int i = 0; i < n; i++) {
                int j = (i + 1) % n;
                sum += Math.toRadians(ll[2 * j] - ll[2 * i])
                        * (2 + Math.sin(Math.toRadians(ll[2 * i + 1])) + Math.sin(Math.toRadians(ll[2 * j + 1])));
            }
            return Math.abs(sum) * EARTH_RADIUS * EARTH_RADIUS / 2;
        }
        double m = cs == null ? 1 : cs.getUnits().getMeters();
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            sum += ring[2 * i] * ring[2 * j + 1] - ring[2 * j] * ring[2 * i + 1];
        }
        return Math.abs(sum) / 2 * m * m;
    }

    /** The length of the boundary of a region, or of a line, in the given unit. */
    public static double perimeter(Geometry geometry, LinearUnit unit) throws Exception {
        if (!(geometry instanceof VectorGeometry)) {
            return 0;
        }
        CoordSys cs = geometry.getCoordSys();
        boolean earth = cs != null && cs.isEarth();
        boolean closeRings = geometry.getType() == Geometry.TYPE_REGION;
        double total = 0;
        for (double[] ring : GeoUtilities.rings((VectorGeometry) geometry)) {
            int n = ring.length / 2;
            double[] p = ring.clone();
            if (earth) {
                new CoordTransform(cs, CoordSys.longLatWGS84).forward(p, n);
            }
            int segments = closeRings ? n : n - 1;
            for (int i = 0; i < segments; i++) {
                int j = (i + 1) % n;
                total += earth ? greatCircle(p[2 * i], p[2 * i + 1], p[2 * j], p[2 * j + 1])
                        : Math.hypot(p[2 * j] - p[2 * i], p[2 * j + 1] - p[2 * i + 1])
                                * (cs == null ? 1 : cs.getUnits().getMeters());
            }
        }
        return total / unit.getMeters();
    }

    /** Great-circle distance in metres between two longitude/latitude points. */
    private static double greatCircle(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /**
     * The region of all points within distance of the geometry, its curves drawn with resolution
     * points a full circle (at least 8).
     */
    public static VectorGeometry buffer(Geometry geometry, Distance distance, int resolution) throws Exception {
        CoordSys cs = geometry.getCoordSys();
        double d = distance.getScalarValue(LinearUnit.meter);
        int n = Math.max(resolution, 8);
        Frame frame = new Frame(cs, geometry.getBounds().center());
        List<double[]> parts = new ArrayList<double[]>();
        if (geometry instanceof PointGeometry) {
            DoublePoint p = ((PointGeometry) geometry).getPoint(null);
            parts.add(new double[] {p.x, p.y});
        } else {
            parts.addAll(GeoUtilities.rings((VectorGeometry) geometry));
        }
        Area area = new Area();
        Path2D.Double inside = new Path2D.Double(Path2D.WIND_EVEN_ODD);
        boolean region = geometry.getType() == Geometry.TYPE_REGION;
        for (double[] part : parts) {
            double[] pts = part.clone();
            frame.toLocal(pts);
            int count = pts.length / 2;
            for (int i = 0; i < count; i++) {
                area.add(new Area(polygon(circle(pts[2 * i], pts[2 * i + 1], d, n))));
                int j = region ? (i + 1) % count : i + 1;
                if (j < count && j != i) {
                    double dx = pts[2 * j] - pts[2 * i];
                    double dy = pts[2 * j + 1] - pts[2 * i + 1];
                    double len = Math.hypot(dx, dy);
                    if (len > 0) {
                        double ox = -dy / len * d;
                        double oy = dx / len * d;
                        area.add(new Area(polygon(new double[] {pts[2 * i] + ox, pts[2 * i + 1] + oy,
                            pts[2 * j] + ox, pts[2 * j + 1] + oy, pts[2 * j] - ox, pts[2 * j + 1] - oy,
                            pts[2 * i] - ox, pts[2 * i + 1] - oy})));
                    }
                }
            }
            if (region && count > 2) {
                inside.append(polygon(pts), false);
            }
        }
        if (region) {
            area.add(new Area(inside));
        }
        List<PointList> rings = new ArrayList<PointList>();
        List<Double> ring = new ArrayList<Double>();
        double[] seg = new double[6];
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(seg);
            if (type == PathIterator.SEG_MOVETO) {
                ring.clear();
            }
            if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
                ring.add(seg[0]);
                ring.add(seg[1]);
            } else if (type == PathIterator.SEG_CLOSE && ring.size() >= 6) {
                double[] pts = new double[ring.size() + 2];
                for (int i = 0; i < ring.size(); i++) {
                    pts[i] = ring.get(i);
                }
                pts[pts.length - 2] = pts[0];
                pts[pts.length - 1] = pts[1];
                frame.fromLocal(pts);
                rings.add(new PointListImpl(pts));
            }
        }
        return new VectorGeometryImpl(Geometry.TYPE_REGION, cs, rings.toArray(new PointList[0]));
    }

    private static double[] circle(double x, double y, double r, int n) {
        double[] pts = new double[n * 2];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            pts[2 * i] = x + r * Math.cos(a);
            pts[2 * i + 1] = y + r * Math.sin(a);
        }
        return pts;
    }

    private static Path2D.Double polygon(double[] pts) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(pts[0], pts[1]);
        for (int i = 2; i + 1 < pts.length; i += 2) {
            path.lineTo(pts[i], pts[i + 1]);
        }
        path.closePath();
        return path;
    }
}
