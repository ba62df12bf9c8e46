/*
 * Builds a buffer polygon around a polyline for one map instance and returns the outline as a flat
 * array of alternating x and y values. createBuffer looks up the MapWrapper in MapStore by key and
 * makes a temporary polyline feature from the coordinates with that map's FeatureFactory. It
 * buffers the line by a width in meters at the given resolution and passes the result to
 * getPointsFromFirstGeometryOnly, which copies out one point list. Failures after the lookup are
 * logged and rethrown as RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PointList;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.GeometryUtils;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BufferService implements Remote {

    private static final Log log = LogFactory.getLog(BufferService.class);
    
    /**
     * Placeholders passed to createPolyLine, so the temporary feature gets no rendition, label
     * rendition, attributes or key. Nothing in this class ever assigns them.
     */
    Rendition nullRendition = null;
    Rendition nullLabelRendition = null;
    Attribute[] attrs = null;
    PrimaryKey nullPK = null;
    
    /**
     * coords holds alternating x and y values for the line. width is always read as meters,
     * whatever unit the map itself uses.
     */
    public double[] createBuffer(String mapInstanceKey, double[] coords, double width, int resolution) throws RemoteException {
        log.debug("WebServices, BufferService.createBuffer: " + mapInstanceKey + ", " + width);
        
        double[] bufferPoints = new double[0];
        MapWrapper mapWrapper;
        // The key is checked for null before the lookup, and the wrapper is assigned inside the
        // condition. A null or unknown key therefore reaches the else branch before any geometry
        // is built.
        if (mapInstanceKey != null && (mapWrapper = MapStore.getMapWrapper(mapInstanceKey)) != null) {
            
            try {
                MapJ mapj = mapWrapper.getMapJ();
                FeatureFactory factory = mapj.getFeatureFactory();

                Feature feature = factory.createPolyLine(coords, nullRendition, nullLabelRendition, attrs, nullPK);
                Geometry line = feature.getGeometry();
                Distance dist = new Distance(width, LinearUnit.meter);
                VectorGeometry buffer = GeometryUtils.buffer(line, dist, resolution);
                
                log.debug("WebServices, BufferService.createBuffer PointListCount: " +  buffer.getPointListCount());
                // Only the first point list of the buffer is returned. If the buffer holds more
                // than one, the others are dropped.
                bufferPoints = getPointsFromFirstGeometryOnly(buffer);
                
                return bufferPoints;

            }catch(Exception e) {
                log.error("createBuffer error", e);
                throw new RemoteException("createBuffer error", e);
            }
            
        }else {
             throw new RemoteException("MapInstanceKey is null or invalid.");
        }
    }
    
    /**
     * Each point adds an x and a y, so a list of 5 points fills a 10-element array from offset 0.
     * If the buffer has no point list at all, an empty array is returned.
     */
    private double[] getPointsFromFirstGeometryOnly(VectorGeometry buffer) throws Exception{
        double bufferPoints[] = new double[0];
        int offset = 0;
        PointList pointList;
        
        int numOfPoints = 0;
        pointList = buffer.getNextPointList();
        if(pointList != null) {
            numOfPoints = pointList.getPointCount() * 2;
            bufferPoints = new double[numOfPoints];
            pointList.getNextPoints(bufferPoints, offset, numOfPoints);
        }
        
        log.debug("WebServices, BufferService.createBuffer num of points: " +  numOfPoints);
        return bufferPoints;
    }
    /**
     * Works in two passes. The first sums the sizes and keeps each point list, so the result array
     * is allocated exactly once. The second copies each list at a running offset. With lists of 4
     * and 3 points, the array holds 8 + 6 = 14 doubles and the second list starts at offset 8.
     */
    private double[] getPointsFromAllGeometries(VectorGeometry buffer) throws Exception{
        double bufferPoints[] = new double[0];
        int offset = 0;
        PointList pointList;
        
        int totalNumOfPoints = 0;
        List polygons = new ArrayList();
        while((pointList = buffer.getNextPointList()) != null) {
            totalNumOfPoints += pointList.getPointCount() * 2;
            polygons.add(pointList);
        }
        
        log.debug("WebServices, BufferService.createBuffer total points: " +  totalNumOfPoints);
        bufferPoints = new double[totalNumOfPoints];
        for(Iterator it = polygons.iterator(); it.hasNext(); ) {
            PointList list = (PointList)it.next();
            int numOfPoints = list.getPointCount() * 2;
            list.getNextPoints(bufferPoints, offset, numOfPoints);
            offset += numOfPoints;
        }
        
        return bufferPoints;
    }
}
