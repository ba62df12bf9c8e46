/*
 * Stand-in for the mapping engine: builds features and their geometries, in the numeric coordinate
 * system of its map. Coordinates come as x, y pairs in one array per part.
 */
package com.zalberio.mapj;

import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.util.FeatureImpl;
import com.zalberio.dp.util.PointGeometryImpl;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.graphics.Rendition;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;

/**
 * Builds features whose point or vector geometry is in the map's numeric coordinate system, with
 * null attributes replaced by an empty array; the single-array overloads become one part.
 * createCircularRegion converts the radius to metres and places resolution points at equal
 * bearings. On longitude/latitude it uses the spherical destination formula; otherwise it uses
 * metres per coordinate unit. It then repeats the first point to close the ring, so a resolution
 * of 4 fills ten doubles, or five points.
 */
public class FeatureFactory {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    private final MapJ mapJ;

    FeatureFactory(MapJ mapJ) {
        this.mapJ = mapJ;
    }

    public Feature createPoint(DoublePoint point, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        return new FeatureImpl(orEmpty(attributes), primaryKey, new PointGeometryImpl(new DoublePoint(point),
                mapJ.getNumericCoordSys()), rendition, labelRendition);
    }

    public Feature createPoint(DoublePoint point, Rendition rendition, Attribute[] attributes, PrimaryKey primaryKey) {
        return createPoint(point, rendition, null, attributes, primaryKey);
    }

    public Feature createPolyLine(double[][] parts, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        return create(Geometry.TYPE_LINE, parts, rendition, labelRendition, attributes, primaryKey);
    }

    public Feature createPolyLine(double[] points, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        return createPolyLine(new double[][] {points}, rendition, labelRendition, attributes, primaryKey);
    }

    public Feature createPolyLine(double[] points, Rendition rendition, Attribute[] attributes, PrimaryKey primaryKey) {
        return createPolyLine(points, rendition, null, attributes, primaryKey);
    }

    public Feature createRegion(double[][] rings, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        return create(Geometry.TYPE_REGION, rings, rendition, labelRendition, attributes, primaryKey);
    }

    public Feature createRegion(double[] ring, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        return createRegion(new double[][] {ring}, rendition, labelRendition, attributes, primaryKey);
    }

    /**
     * A region approximating the circle of radius (in unit) around center by resolution points. On
     * longitude/latitude the circle is measured on the sphere, else in the plane.
     */
    public Feature createCircularRegion(int type, DoublePoint center, double radius, LinearUnit unit, int resolution,
            Rendition rendition, Rendition labelRendition, Attribute[] attributes, PrimaryKey primaryKey) {
        double meters = LinearUnit.meter.convert(radius, unit);
        boolean longLat = mapJ.getNumericCoordSys().isLongLat();
        double[] ring = new double[2 * (resolution + 1)];
        for (int i = 0; i < resolution; i++) {
            double bearing = 2 * Math.PI * i / resolution;
            if (longLat) {
                double d = meters / EARTH_RADIUS;
                double lat1 = Math.toRadians(center.y);
                double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d)
                        + Math.cos(lat1) * Math.sin(d) * Math.cos(bearing));
                double lon2 = Math.toRadians(center.x) + Math.atan2(Math.sin(bearing) * Math.sin(d) * Math.cos(lat1),
                        Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
                ring[2 * i] = Math.toDegrees(lon2);
                ring[2 * i + 1] = Math.toDegrees(lat2);
            } else {
                double r = meters / mapJ.getNumericCoordSys().getUnits().getMeters();
                ring[2 * i] = center.x + r * Math.sin(bearing);
                ring[2 * i + 1] = center.y + r * Math.cos(bearing);
            }
        }
        ring[2 * resolution] = ring[0];
        ring[2 * resolution + 1] = ring[1];
        return createRegion(ring, rendition, labelRendition, attributes, primaryKey);
    }

    private Feature create(int type, double[][] parts, Rendition rendition, Rendition labelRendition,
            Attribute[] attributes, PrimaryKey primaryKey) {
        PointList[] lists = new PointList[parts.length];
        for (int i = 0; i < parts.length; i++) {
            lists[i] = new PointListImpl(parts[i]);
        }
        return new FeatureImpl(orEmpty(attributes), primaryKey,
                new VectorGeometryImpl(type, mapJ.getNumericCoordSys(), lists), rendition, labelRendition);
    }

    private static Attribute[] orEmpty(Attribute[] attributes) {
        return attributes == null ? new Attribute[0] : attributes;
    }
}
