/*
 * Converts JTS geometries into flat coordinate arrays for the map API, and builds region features
 * and layers from those arrays. convertGeometryToArray passes a geometry through the overloaded
 * extractRings methods, which collect one list of rings per polygon. It then copies each ring into
 * an x,y array. miFeatureFromPoints and createLayer take that [polygon][ring][coordinate] shape
 * and flatten it into one list of rings before calling createRegion. The remaining helpers read
 * point lists into arrays or format a string array.
 */
package com.obbelio.map.search.proximity;

import com.obbelio.map.om.Pen;
import com.obbelio.map.util.RenditionUtil;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.annotation.AnnotationDataProviderHelper;
import com.zalberio.dp.annotation.AnnotationTableDescHelper;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.TableInfoImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JTSHelper {
    private static final Log log =
        LogFactory.getLog( JTSHelper.class );
    
    /**
     * convertGeometryToArray convert a JTS Geometry to an array of rings
     * returns Array of points as an array of rings
     */
    public static double[][][] convertGeometryToArray(Geometry geometry)
        throws Exception
    {
        List polygons = new ArrayList();
        // The argument's static type is Geometry, so this calls the overload that dispatches with
        // instanceof.
        JTSHelper.extractRings(geometry, polygons);
        
        // Example: a polygon with one hole gives points[0] with two rings, exterior first, each as
        // x0,y0,x1,y1 and so on. A lone LineString becomes its own entry with one ring.
        double[][][] points = new double[polygons.size()][][];
        for (int i = 0; i < polygons.size(); i++) {
            List rings = (List) polygons.get(i);
            points[i] = new double[rings.size()][];
            for (int j = 0; j < rings.size(); j++) {
                LineString lineString = (LineString) rings.get(j);
                Coordinate coords[] = lineString.getCoordinates();
                points[i][j] = new double[coords.length*2];
                for (int k = 0; k < coords.length; k++) {
                    points[i][j][k * 2] = coords[k].x;
                    points[i][j][k * 2 + 1] = coords[k].y;
                }
            }
        }
        return points;
    }
    
    /**
     * Builds one region from every ring of every polygon, drawn with the rendition of the default
     * pen.
     */
    public static Feature miFeatureFromPoints(MapJ mapJ,double[][][] ringarr)
        throws Exception {
        // need to allocate a small array that our mini mapj interface (MapJ) understands
        //
        int n = 0;
        // Counts rings across all polygons to size the flat array; 2 polygons with 1 and 2 rings
        // give n = 3.
        for (int i = 0; i < ringarr.length; i++) {
            for (int j = 0; j < ringarr[i].length; j++) {
                n++;
            }
        }
        double[][] ringarr2 = new double[n][];
        int c = 0;
        for (int i = 0; i < ringarr.length; i++) {
            for (int j = 0; j < ringarr[i].length; j++) {
                // copy rings
                ringarr2[c] = new double[ringarr[i][j].length];
                // Each ring is copied value by value, so ringarr2 shares no arrays with ringarr.
                for (int k = 0; k < ringarr[i][j].length; k++) {
                    ringarr2[c][k] = ringarr[i][j][k];
                }
                c++;
            }
        }
        
        // Adding unique primary key and id attributes to treat feature as obj
        //
        Attribute newAttr = new Attribute("debug");
        Long ltime = new Long( System.currentTimeMillis() );
        // The current time in milliseconds, cut to an int by intValue, serves as both an attribute
        // and the primary key. The "debug" string is the second attribute.
        Attribute timeAttr = new Attribute( ltime.intValue() );
        
        return mapJ.getFeatureFactory().createRegion(ringarr2, RenditionUtil.createRendition(Pen.getDefaultPen()), null,
            new Attribute[] {timeAttr, newAttr}, new PrimaryKey(timeAttr) );
    }
    
    /**
     * createLayer
     *
     * Create a Region feature from a preconstructed array
     * of rings, and insert the region feature into the map as a new layer
     */
    public static void createLayer(MapJ mapj, double[][][] ringarr, String layerAlias, int index, String renditionXML)
        throws Exception {
        
        log.debug("Creating layer with 1 geometry, "+ringarr.length+" polygons");
        // need to allocate a small array that our map interface (MapJ) understands
        //
        int n = 0;
        for (int i = 0; i < ringarr.length; i++) {
            for (int j = 0; j < ringarr[i].length; j++) {
                n++;
            }
        }
        // Same flattening as miFeatureFromPoints: all rings of all polygons, in order, copied into
        // one array.
        double[][] ringarr2 = new double[n][];
        int c = 0;
        for (int i = 0; i < ringarr.length; i++) {
            for (int j = 0; j < ringarr[i].length; j++) {
                // copy rings
                ringarr2[c] = new double[ringarr[i][j].length];
                for (int k = 0; k < ringarr[i][j].length; k++) {
                    ringarr2[c][k] = ringarr[i][j][k];
                }
                c++;
            }
        }
        log.debug("Number of rings: " + ringarr2.length);
        
        
        // temporarily switch to numeric CS
        CoordSys original = mapj.getNumericCoordSys();
        // The numeric coordinate system is switched only while the layer and feature are created,
        // and finally restores the saved one even if a step throws.
        try {
            mapj.setNumericCoordSys(CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0"));
            
            // Table description for the new layer, with the alias, the same coordinate system and
            // a single column named id.
            TableInfoImpl tableInfo =
                new TableInfoImpl(
                    layerAlias,
                    CoordSys.createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0"),
                    new String[] {"id" },
                    new int[] { 4 },
                    1,
                    new int[] { 0 },
                    false);
            
            AnnotationDataProviderHelper dph = new AnnotationDataProviderHelper(tableInfo);
            AnnotationTableDescHelper atdh = new AnnotationTableDescHelper(layerAlias);
            LocalDataProviderRef dpr = new LocalDataProviderRef(dph);
            
            // Inserts the layer at the given index under layerAlias, backed by a local annotation
            // data provider.
            FeatureLayer newLayer = (FeatureLayer)mapj.getLayers().insertLayer(dpr, atdh, index, layerAlias);
            
            FeatureFactory ff = mapj.getFeatureFactory();
            Attribute[] attributes = new Attribute[1];
            attributes[0] = new Attribute(0);
            // One region holds all rings, with attribute 0 as both its value and its key. A null
            // renditionXML gives the feature no rendition.
            Feature point = ff.createRegion(ringarr2, renditionXML==null?null:RenditionUtil.create(renditionXML), null,attributes,new PrimaryKey(attributes[0]));
            newLayer.addFeature(point);
        } finally {
            mapj.setNumericCoordSys(original);
        }
    }
    
    // extract points to new geometry
    //
    private static VectorGeometry createGeometryFromPointList(com.zalberio.dp.Geometry source, PointList pl)
        throws Exception
    {
        // Wraps all points of pl as the single point list of a new vector geometry in the
        // coordinate system of source.
        return new com.zalberio.dp.util.VectorGeometryImpl(
                3,
                source.getCoordSys(),
                new PointListImpl[] { new PointListImpl(extractPointsArray(pl)) });
    }
    
    //extract pointlist to System coords
    //
    private static Coordinate[] extractCoordsArray(PointList pl)
        throws Exception
    {
        Coordinate[] coords = new Coordinate[pl.getPointCount()];
        double[] buf = new double[2];
        // Reads one point per getNextPoints call through a two-value buffer and builds a
        // Coordinate from it.
        for (int k = 0; k < coords.length; k++) {
            pl.getNextPoints(buf, 0, 1);
            coords[k] = new Coordinate(buf[0], buf[1]);
        }
        return coords;
    }
    
    //extract pointlist
    //
    private static double[] extractPointsArray(PointList pl)
        throws Exception
    {
        double[] points = new double[pl.getPointCount() * 2];
        // Reads getPointCount points in one call as x,y pairs.
        pl.getNextPoints(points, 0, pl.getPointCount());
        return points;
    }
    
    //from GeometryCollection to extractRings
    //
    private static void extractRings(GeometryCollection mgeometry, List polygons)
        throws Exception
    {
        // Each member goes back through the Geometry overload, so nested collections are unpacked
        // recursively.
        int numGeoms = mgeometry.getNumGeometries();
        for (int i = 0; i < numGeoms; i++) {
            Geometry geometry = mgeometry.getGeometryN(i);
            JTSHelper.extractRings(geometry, polygons);
        }
    }
    
    
    // from Geometry to something more specific
    //
    private static void extractRings(Geometry geometry, List polygons)
        throws Exception
    {
        // MultiPolygon is tested before GeometryCollection because it is a subtype of it and must
        // reach the Polygon casts. A point or any other type throws.
        if (geometry instanceof Polygon)
            extractRings((Polygon) geometry, polygons);
        else if (geometry instanceof MultiPolygon)
            extractRings((MultiPolygon) geometry, polygons);
        else if (geometry instanceof GeometryCollection)
            extractRings((GeometryCollection) geometry, polygons);
        else if (geometry instanceof LineString)
            polygons.add(
                Arrays.asList(
                    new Geometry[] { geometry }));
        else
            throw new Exception("Unexpected polygon type : " + geometry.getClass().getName());
    }
    
    //from MultiPolygon to Polygon
    //
    private static void extractRings(MultiPolygon mpolygon, List polygons)
    {
        int numPolys = mpolygon.getNumGeometries();
        for (int i = 0; i < numPolys; i++) {
            // Members of a MultiPolygon are cast straight to Polygon.
            Polygon polygon = (Polygon) mpolygon.getGeometryN(i);
            JTSHelper.extractRings(polygon, polygons);
        }
    }
    
    //extract Polygon Rings
    //
    private static void extractRings(Polygon polygon, List polygons)
    {
        List rings = new ArrayList();
        // The exterior ring comes first, then the interior rings in index order, all in one list
        // per polygon.
        rings.add(polygon.getExteriorRing());
        for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
            rings.add(polygon.getInteriorRingN(i));
        }
        polygons.add(rings);
    }
    
    // formats the array as a bracketed list of quoted values
    public static String getArrayString(String[] array) {
        // Example: {"a","b"} gives ["a", "b"], and an empty array gives [].
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("\"");
            sb.append(array[i]);
            sb.append("\"");
        }
        sb.append("]");
        return sb.toString();
    }
}
