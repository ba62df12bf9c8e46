/*
 * Converts geometries read through the com.zalberio.dp API into JTS geometries.
 * convertToJTSGeometryCollection drains a FeatureSet and passes each feature's geometry to
 * convertToJTSGeometry, which dispatches on the geometry's class. Points and text become JTS
 * points, line-typed vector geometries go to convertToJTSMultiLineString, and all other vector
 * geometries go to convertToJTSPolygon. Coordinates are pulled from each PointList by successive
 * reads, so a point list is consumed as it is converted. Each method builds its own default
 * GeometryFactory, so results carry that factory's precision model and SRID.
 */
package com.obbelio.geocoder;

import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.PointGeometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.TextGeometry;
import com.zalberio.dp.VectorGeometry;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.precision.EnhancedPrecisionOp;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class MapInfo2JTSConverter {

	/**
	 * Receives the warnings for point lists that the line conversions skip after an exception.
	 */
	private static Logger log = Logger.getLogger(MapInfo2JTSConverter.class);
	
	/**
	 * Reads one point per getNextPoints call into a two-slot buffer. The loop passes the same
	 * arguments each time, so it depends on the point list moving on between calls; a list of 0
	 * points gives an empty array.
	 */
	public static Coordinate[] extractCoordsArray(PointList pl) throws Exception	{
		Coordinate[] coords = new Coordinate[pl.getPointCount()];
		double[] buf = new double[2];
		for(int k=0; k<coords.length; k++) {
			pl.getNextPoints(buf, 0, 1);
			coords[k] = new Coordinate(buf[0], buf[1]);
		}
		return coords;
	}
	
	/**
	 * Loops until getNextFeature returns null and adds one entry per feature in read order; a
	 * geometry of a kind convertToJTSGeometry does not handle is added as null.
	 */
	public static GeometryCollection convertToJTSGeometryCollection(FeatureSet fs) throws Exception {
		Feature f = null;
		GeometryFactory geometryFactory = new GeometryFactory();
		List<Geometry> geometryList = new ArrayList<Geometry>();
		while ((f = fs.getNextFeature()) != null) {
			com.zalberio.dp.Geometry geom = f.getGeometry();
			geometryList.add(convertToJTSGeometry(geom));
		}
		return geometryFactory.createGeometryCollection(geometryList.toArray(new Geometry[geometryList.size()]));
	}
	
	public static Geometry convertToJTSGeometry(com.zalberio.dp.Geometry mapInfoGeometry) throws Exception {		
		GeometryFactory geometryFactory = new GeometryFactory();
		Object o = null;
		if(mapInfoGeometry instanceof PointGeometry) {
			// Point and text geometries both become a JTS point at the centre of their bounding
			// rectangle, so text keeps only its position.
			o = geometryFactory.createPoint(new Coordinate(mapInfoGeometry.getBounds().center().x,mapInfoGeometry.getBounds().center().y));
		} else if (mapInfoGeometry instanceof TextGeometry) {
			o = geometryFactory.createPoint(new Coordinate(mapInfoGeometry.getBounds().center().x,mapInfoGeometry.getBounds().center().y));
		} else if (mapInfoGeometry instanceof VectorGeometry) {			
			// type 2 is a line geometry; everything else is treated as a region
			if (mapInfoGeometry.getType() == com.zalberio.dp.Geometry.TYPE_LINE) {
				o = convertToJTSMultiLineString((VectorGeometry)mapInfoGeometry);
			} else {
				o = convertToJTSPolygon((VectorGeometry)mapInfoGeometry);
			}
		} 
		// Stays null for any geometry that is neither point, text nor vector.
		return (Geometry) o;
	}
	
	/**
	 * All point lists are joined end to end into one line string; a list whose reading throws is
	 * logged and skipped while the others are kept.
	 */
	public static LineString convertToJTSLineString(VectorGeometry vectorGeometry) throws Exception {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		GeometryFactory geometryFactory = new GeometryFactory();
		int pointListCount = vectorGeometry.getPointListCount();
		for (int i=0; i<pointListCount; i++) {
			try {
				PointList pointList = vectorGeometry.getNextPointList();
				int pointCount = pointList.getPointCount();
				double[] coords = new double[pointCount*2];
				pointList.getNextPoints(coords, 0, pointCount);
				// Steps through x,y pairs: 3 points fill 6 doubles and give j = 0, 2, 4, so 3
				// coordinates.
				for(int j=0; j<coords.length-1; j+=2) {
					double x = coords[j];
					double y = coords[j+1];					
					coordinates.add(new Coordinate(x,y));
				}
			} catch (Exception e) {			
				log.warn(e);
			}	
		}
		return geometryFactory.createLineString(coordinates.toArray(new Coordinate[coordinates.size()]));
	}
	
	public static MultiLineString convertToJTSMultiLineString(VectorGeometry vectorGeometry) throws Exception {
		List<LineString> lineStringList = new ArrayList<LineString>();
		GeometryFactory geometryFactory = new GeometryFactory();
		int pointListCount = vectorGeometry.getPointListCount();
		for (int i=0; i<pointListCount; i++) {
			try {
				PointList pointList = vectorGeometry.getNextPointList();
				int pointCount = pointList.getPointCount();
				double[] coords = new double[pointCount*2];
				pointList.getNextPoints(coords, 0, pointCount);
				Coordinate[] coordinates = new Coordinate[pointCount];
				int pointIndex=0;
				for(int j=0; j<coords.length-1; j+=2) {
					double x = coords[j];
					double y = coords[j+1];					
					coordinates[pointIndex] = new Coordinate(x,y);
					pointIndex++;
				}
				// Built inside the try, so a list that JTS rejects as a line string (a single
				// point, for example) is logged and left out instead of failing the whole
				// geometry.
				lineStringList.add(geometryFactory.createLineString(coordinates));
			} catch (Exception e) {
				log.warn(e);
			}
		}
		return geometryFactory.createMultiLineString(lineStringList.toArray(new LineString[lineStringList.size()]));
	}
	
	

    /**
     * Unlike the line methods there is no per-list try, so a point list that cannot form a closed
     * ring aborts the whole conversion with an exception.
     */
    public static MultiPolygon convertToJTSPolygon(VectorGeometry vgeo) throws Exception {
        GeometryFactory geometryFactory = new GeometryFactory();
        List<Polygon> polyList = new ArrayList<Polygon>();
        int size = vgeo.getPointListCount();  
        for (int j = 0; j < size; j++) {
            PointList pl = vgeo.getNextPointList();
            LinearRing ring = geometryFactory.createLinearRing(extractCoordsArray(pl));
            // Each point list becomes its own polygon shell with no holes. A zero-width buffer
            // recomputes that shell as valid polygon geometry, which may split into several polygons.
            Geometry buffered = EnhancedPrecisionOp.buffer(geometryFactory.createPolygon( ring, null),0.00);
            for (int k = 0; k < buffered.getNumGeometries(); k++) {
                // Each part of the buffer result is cast to Polygon and added separately, so the
                // returned multipolygon is flat.
                polyList.add((Polygon)buffered.getGeometryN(k));
            }
        }
        return geometryFactory.createMultiPolygon(polyList.toArray(new Polygon[polyList.size()]));
    }
}
