package com.obbelio.map.tools.browse.select;

import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeoUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Partial select mode
 */
public class FeatureFilterPartial implements FeatureFilter {

    private final static Log log = LogFactory.getLog(FeatureFilterPartial.class);

    /**
     * This must be set prior to calling filter.
     */
    private VectorGeometry enclosingRegion;

    /**
     * @see com.obbelio.map.tools.browse.select.FeatureFilter#filter(com.zalberio.dp.Feature)
     */
	public boolean filter(Feature feature) throws Exception {
		Geometry geometry = feature.getGeometry();
        // Coordinates are compared as raw numbers, so both geometries must share a coordinate
        // system. A mismatch throws instead of giving a wrong answer. enclosingRegion must already
        // be set here.
        if (!enclosingRegion.getCoordSys().equivalent(geometry.getCoordSys())) {
            throw new Exception("CoordSys are not equals, cannot verify if the 2 geometry intersects.");
        }
        // point: keep it if it lies inside the enclosing region
        if (geometry.getType() == Geometry.TYPE_POINT) {
            return GeoUtilities.isPointInRegion(((PointGeometry) geometry).getPoint(null), enclosingRegion);
        // region against the enclosing region
        } else if (geometry.getType() == Geometry.TYPE_REGION) {
            return isRegionCrossRegion((VectorGeometry) geometry, enclosingRegion);
        // filter line if one segement is within.
        } else if (geometry.getType() == Geometry.TYPE_LINE) {
            VectorGeometry vectorGeometry = (VectorGeometry) geometry;
            PointList pointList;
            // Each part of the line is tested on its own. The first part that crosses or lies in
            // the region keeps the feature.
            while ((pointList = vectorGeometry.getNextPointList()) != null) {
                // Points are flattened as x,y pairs, so n points need 2n doubles.
                double[] coords = new double[pointList.getPointCount()*2];
                pointList.getNextPoints(coords, 0, pointList.getPointCount());
                if (isPolyCrossRegion(coords, 2, enclosingRegion)) {
                    vectorGeometry.rewind();
                    return true;
                } 
            }
            vectorGeometry.rewind();
            return false;

        }
        return false;
	}

    /**
     * Tests whether two coordinate lists cross, or whether one contains the other.
     * @param coords1 coordinates of the first geometry
     * @param coords1Type geometry type of the first coordinates
     * @param bounds1 bounds of the first coordinates
     * @param coords2 coordinates of the second geometry
     * @param coords2Type geometry type of the second coordinates
     * @throws Exception
     */
    public static boolean isPolyCrossPoly(double[] coords1, int coords1Type, DoubleRect bounds1, double[] coords2, int coords2Type) throws Exception {
        // bounds2 is computed from coords2, and the bounding-box test is not skipped.
        return isPolyCrossPoly(coords1, coords1Type, bounds1, coords2, coords2Type, null, false);
    }

    public static boolean isPolyCrossPoly(double[] coords1, int coords1Type, DoubleRect bounds1, double[] coords2, int coords2Type, DoubleRect bounds2, boolean boundsChecked) throws Exception {
        // Compute the bounds for the second item and check 
        boolean intersectedResult = false;
        
        // The flat arrays hold x,y pairs, so the point count is length/2.
        int numCoords1Points = coords1.length/2;
        int numCoords2Points = coords2.length/2;
        

        DoubleRect boundsOfCoords1 = bounds1;
        DoubleRect boundsOfCoords2 = bounds2;
        if (bounds2 == null) {
            boundsOfCoords2 = GeoUtilities.getBounds(coords2);
        }
        // boundsChecked lets the caller skip the box test. bounds1 must be non-null when it is
        // false. Disjoint boxes return false without testing any segment.
        if (boundsChecked || boundsOfCoords2.intersects(boundsOfCoords1)) {
            // Grab the first point.
            int i, j;
            int walker1 = 2;
            double[] firstPoint1 = new double[2];
            DoublePoint pt1OfR1 = new DoublePoint();
            DoublePoint pt1OfR2 = new DoublePoint();
            DoublePoint pt2OfR1 = new DoublePoint();
            DoublePoint pt2OfR2 = new DoublePoint();
            firstPoint1[0] = coords1[0];
            firstPoint1[1] = coords1[1];
            pt1OfR1.set(firstPoint1);
    
            int walker2 = 2;
            double[] firstPoint2 = new double[2];
            firstPoint2[0]  = coords2[0];
            firstPoint2[1] = coords2[1];
            pt1OfR2.set(firstPoint2);
    
            // a line (type 2) has one segment less than its point count;
            // a region (type 3) closes back to its first point
            if (coords1Type == Geometry.TYPE_LINE) {
                numCoords1Points--;
            }
            if (coords2Type == Geometry.TYPE_LINE) {
                numCoords2Points--;
            }
            for (i=0; !intersectedResult && i < numCoords1Points; i++) {
                // Grab the next pair of points in region one.
                if (i == numCoords1Points-1 && coords1Type == Geometry.TYPE_REGION) {
                    pt2OfR1.set(firstPoint1);
                } else {
                    // walker1 points at the next x, ++walker1 reads its y, and the next increment
                    // moves to the following x. For example, walker1=2 reads coords1[2] and
                    // coords1[3] and leaves walker1 at 4.
                    pt2OfR1.set(coords1[walker1],coords1[++walker1]);
                    walker1++;
                }
    
                // The inner loop restarts at the second point of the second list for every outer
                // segment. For a region list, pt1OfR2 ends each pass back on the first point.
                walker2 = 2;
                for (j=0; !intersectedResult && j < numCoords2Points; j++) {
    
                    if (j == numCoords2Points-1 && coords2Type == Geometry.TYPE_REGION) {
                        pt2OfR2.set(firstPoint2);
                    } else {
                        pt2OfR2.set(coords2[walker2],coords2[++walker2]);
                        walker2++;
                    }
                    intersectedResult = GeoUtilities.isLineCrossLine(pt1OfR1, pt2OfR1,
                                                                     pt1OfR2, pt2OfR2);
    
                    // Each segment's end becomes the start of the next segment.
                    pt1OfR2.set(pt2OfR2);
                }
    
                pt1OfR1.set(pt2OfR1);
            }
            // If we don't really intersect and region two is a region then
            // we need to check for containment.
            if (!intersectedResult && coords2Type == Geometry.TYPE_REGION) {
                pt1OfR1.set(coords1[0],coords1[1]);
                intersectedResult = GeoUtilities.isPointInPolygon(pt1OfR1, coords2);
                if (!intersectedResult && coords1Type == Geometry.TYPE_REGION) {
                    pt1OfR2.set(coords2[0],coords2[1]);
                    intersectedResult = GeoUtilities.isPointInPolygon(pt1OfR2, coords1);
                }
            }

        }
        return intersectedResult;
    }

    /**
     * Will test the intersect or enclosed of a polygon with a region, one point list of the region at a time.
     * @param outerCoords first geometry coordinates
     * @param geometryType geometry type of the first coordinates
     * @param vectorGeometry2 second geometry
     * @throws Exception
     */
    public static boolean isPolyCrossRegion(double[] outerCoords, int geometryType, VectorGeometry vectorGeometry2) throws Exception {
        boolean intersectedResult = false;
        boolean skipExterior = false;
        PointList pointList2 = null;

        double[] outerCoords2 = null;
        // These bounds are computed once and reused for every point list of the second geometry.
        DoubleRect bounds1 = GeoUtilities.getBounds(outerCoords);

        // no need to check if bounds1 does not intersect no coord
        DoubleRect boundsOfCoords2 = vectorGeometry2.getBounds();
        // This cheap rejection happens before any point list is read, so no rewind is needed on
        // this path.
        if (!boundsOfCoords2.intersects(bounds1)) {
            return intersectedResult;
        }

        // test the each sub region (to support region with multiple donuts)
        int vectorGeo2Count = vectorGeometry2.getPointListCount();
        // Each point list, whether outer ring or hole, is tested separately. The loop stops at the
        // first hit.
        for (int counter1 = 0; !intersectedResult && counter1 < vectorGeo2Count; counter1++) {
            // Copy the geometry out of the vector geometry.
            pointList2 = vectorGeometry2.getNextPointList();
            int pointCount = pointList2.getPointCount();
            outerCoords2 = new double[pointCount*2];
            pointList2.getNextPoints(outerCoords2, 0, pointCount);
            intersectedResult = isPolyCrossPoly(outerCoords, geometryType, bounds1, outerCoords2, vectorGeometry2.getType());
        }
        // The rewind lets the second geometry's point lists be read again. isRegionCrossRegion
        // calls this once per ring of the first geometry.
        vectorGeometry2.rewind();
        return intersectedResult;
    }

    /**
     * Will test the intersect or enclosed of a 2 regions.  Will count the donut part.
     * @param vectorGeometry1
     * @param vectorGeometry2
     * @throws Exception
     */
    public static boolean isRegionCrossRegion(VectorGeometry vectorGeometry1, VectorGeometry vectorGeometry2) throws Exception {
        // First do a cheap comparison of the Bounds()
        boolean intersectedResult = false;
        double[] geometryOuterCoords = null;
        DoubleRect bounds1 = vectorGeometry1.getBounds();
        DoubleRect boundsOfCoords2 = vectorGeometry2.getBounds();
        // Only a region second geometry is tested. Any other type returns false.
        if (vectorGeometry2.getType() == Geometry.TYPE_REGION && boundsOfCoords2.intersects(bounds1)) {
            int geometry1Type = vectorGeometry1.getType();
            int counter1;
            PointList pl1;
            // For each ring (region)
            int numPointLists = vectorGeometry1.getPointListCount();
            for (counter1 = 0; !intersectedResult && counter1 < numPointLists; counter1++) {
                // Copy the geometry out of the vector geometry.
                pl1 = vectorGeometry1.getNextPointList();
                int pointCount1 = pl1.getPointCount();
                geometryOuterCoords = new double[pointCount1*2];
                pl1.getNextPoints(geometryOuterCoords, 0, pointCount1);

                intersectedResult = isPolyCrossRegion(geometryOuterCoords, geometry1Type, vectorGeometry2);
            }
            // The rewind lets the first geometry's point lists be read again by later calls.
            vectorGeometry1.rewind();
        }
        return intersectedResult;
    }

    public void setEnclosingRegion(VectorGeometry enclosingRegion) {
        this.enclosingRegion = enclosingRegion;
    }
}
