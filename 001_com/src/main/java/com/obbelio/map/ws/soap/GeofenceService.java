/*
 * Keeps geofences on a stored map instance. Each geofence is a circular region plus an optional
 * point, both keyed by the same id, in two annotation layers per map whose names are a prefix plus
 * the map key; the layers are created on the first add. Work on one map is serialised by
 * synchronizing on the MapWrapper from MapStore. Generated ids come from the clock under a
 * class-wide lock, so they never repeat and always increase. During an add the map's numeric
 * coordinate system is switched to the caller's SRS and put back afterwards. Removal and label
 * settings are handed to the annotation, map and layer services.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.ws.util.AnnotationUtil;
import com.obbelio.map.ws.util.LabelUtils;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Geofence 
 */
public class GeofenceService implements Remote {
	
    private static final Log log = LogFactory.getLog(GeofenceService.class);
	
    /**
     * Layer names are per map instance, e.g. key "abc" gives "Geofence_regions_abc"; layers are
     * always found by name through AnnotationUtil.getLayerID.
     */
    private static final String REGION_LAYERNAME_PREFIX = "Geofence_regions_";
    private static final String POINT_LAYERNAME_PREFIX = "Geofence_points_";
    
    /**
     * Given to both layers when they are created; the label expression reads the LABEL column
     * those layers define.
     */
    private static final String DEFAULT_LABEL_PROPERTIES = "<LabelProperties>" +
        "<DuplicationAllowed>true</DuplicationAllowed>" +
        "<HorizontalAlignment>CENTER</HorizontalAlignment>" +
        "<VerticalAlignment>CENTER</VerticalAlignment>" +
        "  <Priority>5</Priority>" +
        "<OverlapAllowed>false</OverlapAllowed>" +
        "<LabelExpression>LABEL</LabelExpression>" +
        "<LabelFollowingPath>false</LabelFollowingPath>" +
        "<ZoomMin linearUnit=\"km\">0</ZoomMin>" +
        "<ZoomMax linearUnit=\"m\">100</ZoomMax>" +
        "<HorizontalOffset>0</HorizontalOffset>" +
        "<VerticalOffset>0</VerticalOffset>" +
        "<Rendition><![CDATA[<Style><rendition><style font-family=\"Arial\" font-weight=\"2.0\" " +
        "font-size=\"12.0\" filter=\"halo\" symbol-foreground=\"black\" " +
        "symbol-foreground-opacity=\"1.0\" symbol-background=\"white\" " +
        "symbol-background-opacity=\"1.0\" /></rendition></Style>]]></Rendition>" +
        "</LabelProperties>";
    
    /**
     * Region style used when the caller passes no region rendition.
     */
    private static final String DEFAULT_REGION_MAPBASICSTRING = "Brush(15,10855077) Pen (1,2,0)";
    private static final String DEFAULT_POINT_MAPBASICSTRING = "Symbol (35,0,6,\"MapInfo Symbols\",0,0)";

    /**
     * Lock for lastGeneratedId, shared by all instances since both are static.
     */
    private static final Object locked = new Object();

    /**
     * Last id handed out; it starts at 0 and only ever grows.
     */
    private static long lastGeneratedId = 0;

    /**
     * Add a Geofence at a point with a radius, in the display coordinate system of the map.
     * 
     * @return The unique id, possibly generated.
     */
    public String addGeofence(String mapInstanceKey, String uniqueId, double x, double y, double radius,
            String linearUnit, String mapbasicRegionRendition, String mapbasicPointRendition,
            String label) throws RemoteException {
        
        // Turns the map's display coordinate system into an SRS name and delegates; the nested
        // lock on the same wrapper does not block, because Java monitors are reentrant.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        
        synchronized (mapWrapper) {
            return addGeofence(mapInstanceKey, uniqueId, x, y, radius, CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys()), linearUnit, mapbasicRegionRendition, mapbasicPointRendition, label);
        }
    }

    /**
     * Add a Geofence at a point with a radius. 
     * 
     * @return The unique id, possibly generated.
     */
    public String addGeofence(String mapInstanceKey, String uniqueId, double x, double y, double radius, String srsName,
            String linearUnit, String mapbasicRegionRendition, String mapbasicPointRendition,
            String label) throws RemoteException {
        log.debug("WebServices, GeofenceService.addGeofence: " + mapInstanceKey + ", " + uniqueId + ", " + x + ", " + y + ", " + radius + ", " + linearUnit + ", " + mapbasicRegionRendition + ", " + mapbasicPointRendition + ", " + label);
        // Example: two calls in the same millisecond at 1000 get 1000 and then 1001, because now
        // <= lastGeneratedId forces lastGeneratedId + 1; this also holds if the clock goes back.
        if (uniqueId == null) {
            synchronized (locked) {
                long now = System.currentTimeMillis();
                if (now <= lastGeneratedId) { now = lastGeneratedId + 1; }
                lastGeneratedId = now;
                uniqueId = "" + now;
            }
        }
            
        if (mapbasicRegionRendition == null)
        {
            mapbasicRegionRendition = DEFAULT_REGION_MAPBASICSTRING;
        }

        try {
            // Built before locking, so an invalid srsName fails before the map is touched.
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper ) {
                MapJ mapj = mapWrapper.getMapJ();
                // x, y and radius are read in this coordinate system; the finally block restores
                // the display system even when adding fails.
                mapj.setNumericCoordSys(coordSys);
                try {
                    // Only the region layer is checked, because createGeofenceLayers always makes
                    // both layers together.
                    if (AnnotationUtil.getLayerID(mapWrapper, REGION_LAYERNAME_PREFIX+mapInstanceKey) == null) {
                        createGeofenceLayers(mapWrapper, mapInstanceKey);
                    }
                    // Null or "km" means kilometres; "mi", "m" and "ft" match in any case; any
                    // other value throws, and the outer catch wraps that in another
                    // RemoteException.
                    LinearUnit lu = LinearUnit.kilometer;
                    if (linearUnit != null && linearUnit.equalsIgnoreCase("mi")) {
                        lu = LinearUnit.mile;
                    } else if (linearUnit != null && linearUnit.equalsIgnoreCase("m")) {
                        lu = LinearUnit.meter;
                    } else if (linearUnit != null && linearUnit.equalsIgnoreCase("ft")) {
                        lu = LinearUnit.foot;
                    } else if (linearUnit != null && !linearUnit.equalsIgnoreCase("km")) {
                        throw new RemoteException("Unsupported linear unit " + linearUnit);
                    }
                    addCircularRegion(mapWrapper, REGION_LAYERNAME_PREFIX+mapInstanceKey,
                            uniqueId, x, y, radius, lu,
                            RenditionUtil.createRendition(mapbasicRegionRendition));
                    
                    // The point, and with it the label, is added only when a point rendition is
                    // given; no default is used for points.
                    if (mapbasicPointRendition != null)
                    {
                        addPoint(mapWrapper, POINT_LAYERNAME_PREFIX+mapInstanceKey,
                                uniqueId, x, y, RenditionUtil.createRendition(mapbasicPointRendition), label);
                    }
                    // The modification count is raised only after both features are in place.
                    mapWrapper.incModifCount();
                } finally {
                    mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
                }
            }
            return uniqueId;
        } catch (Exception e) {
            log.error("", e);
            throw new RemoteException("", e);
        }
    }
    
    /**
     * Set label properties of the geofence points.
     */
    public void setLabelProperties(String mapInstanceKey, String xmlLabelProperties) throws RemoteException
    {
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            String pointLayerID = AnnotationUtil.getLayerID(mapWrapper, POINT_LAYERNAME_PREFIX + mapInstanceKey);
            new LayerService().setOverrideLabelTheme(mapInstanceKey, pointLayerID, xmlLabelProperties);
        }
        catch (Exception e)
        {
            log.error("unable to set label properties", e);
            throw new RemoteException("unable to set label properties", e);
        }
    }
    
    /**
     * The layer must have exactly the two columns (ID and LABEL) that createGeofenceLayers
     * defines; the region stores the id and an empty label, uses the id as primary key and takes
     * the layer's label rendition.
     */
    private void addCircularRegion(MapWrapper mapWrapper, String layerName, String uniqueId, double x, double y, double radius, LinearUnit lu, Rendition rendition) throws Exception {
        FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(AnnotationUtil.getLayerID(mapWrapper, layerName));
        Rendition labelRendition = layer.getLabelProperties().getRendition();
        
        int col_counts = layer.getTableInfo().getColumnCount();
        if (col_counts != 2)
        {
            throw new Exception("column count not compatible");
        }
        Attribute[] attributes = new Attribute[2];
        attributes[0] = new Attribute(uniqueId);
        attributes[1] = new Attribute("");
        PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
        FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
        Feature feat = ff.createCircularRegion(0, new DoublePoint(x,y), radius, lu, 30, rendition, labelRendition, attributes, primaryKey);
        layer.addFeature(feat);
    }
    
    /**
     * A null label becomes empty; a non-empty label switches on automatic labelling both in the
     * workspace layer's label, when it has one, and in the feature layer.
     */
    private void addPoint(MapWrapper mapWrapper, String layerName, String uniqueId, double x, double y, Rendition pointRendition, String label) throws Exception
    {
        String layerID = AnnotationUtil.getLayerID(mapWrapper, layerName);
        FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(layerID);
        Rendition labelRendition = layer.getLabelProperties().getRendition();
        if (label == null) { label = ""; }
        Attribute[] attributes = new Attribute[2];
        attributes[0] = new Attribute(uniqueId);
        attributes[1] = new Attribute(label);
        FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
        PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
        Feature point = ff.createPoint(new DoublePoint(x,y), pointRendition, labelRendition, attributes, primaryKey);
        layer.addFeature(point);
        if (!label.equals(""))
        {
            LayerInterface li = mapWrapper.getWorkspace().getGeoset().findLayerByID(layerID);
            // Assumes the workspace layer found by this ID is Labelable; otherwise the cast throws
            // and the add fails.
            Label l = ((Labelable)li).getLabel();
            if (l != null)
            {
                l.setAuto(true);
                l.setVisibility(true);
            }
            layer.setAutoLabel(true);
        }
    }
    
    /**
     * Creates the region and point layers with columns ID and LABEL and the default label
     * properties; the returned layer names are not used.
     */
    private void createGeofenceLayers(MapWrapper mapWrapper, String mapInstanceKey) throws Exception
    {
        AnnotationUtil.addAnnotationLayer(mapWrapper, REGION_LAYERNAME_PREFIX+mapInstanceKey, LabelUtils.getBaseLabelProperties(DEFAULT_LABEL_PROPERTIES), new String[]{"ID", "LABEL"}, new int[]{7,7}).getName();
        AnnotationUtil.addAnnotationLayer(mapWrapper, POINT_LAYERNAME_PREFIX+mapInstanceKey, LabelUtils.getBaseLabelProperties(DEFAULT_LABEL_PROPERTIES), new String[]{"ID", "LABEL"}, new int[]{7,7}).getName();
    }

    /**
     * Remove the geofence.
     */
    public void removeGeofence(String mapInstanceKey, String uniqueId) throws RemoteException {
        log.debug("WebServices, GeofenceService.removeGeofence: " + mapInstanceKey + ", " + uniqueId);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
            String pointLayerID = AnnotationUtil.getLayerID(mapWrapper, POINT_LAYERNAME_PREFIX+mapInstanceKey);
            AnnotationUtil.getLayerID(mapWrapper, REGION_LAYERNAME_PREFIX+mapInstanceKey);
            // Errors from removing the point are ignored, since a geofence added without a point
            // rendition has no point feature.
            try { 
                FeatureLayer layer = (FeatureLayer) mapWrapper.getMapJ().getLayers().get(pointLayerID);
                layer.removeFeature(new PrimaryKey(new Attribute(uniqueId)));
            } catch (Exception e) {
                //may not have been created
            }
            AnnotationService annotationService = new AnnotationService();
            // The region is removed by layer name and id through AnnotationService while the
            // wrapper lock is still held.
            annotationService.removeFeature(mapInstanceKey, REGION_LAYERNAME_PREFIX+mapInstanceKey, uniqueId);
            }
        }
        catch (Exception e) {
            log.error("Unable to remove geofence " + uniqueId, e);
            throw new RemoteException("Unable to remove geofence " + uniqueId, e);
        }
    }
    
    /**
     * remove all the geofence
     */
    public void removeAll( String mapInstanceKey) throws RemoteException
    {
        // Removes both layers outright through MapService; the next addGeofence finds no region
        // layer and creates both again.
        log.debug("WebServices, GeofenceService.removeAll: " + mapInstanceKey);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            String regionLayerID = AnnotationUtil.getLayerID(mapWrapper, REGION_LAYERNAME_PREFIX+mapInstanceKey);
            String pointLayerID = AnnotationUtil.getLayerID(mapWrapper, POINT_LAYERNAME_PREFIX+mapInstanceKey);
            MapService mapService = new MapService();
            mapService.removeLayer(mapInstanceKey, pointLayerID);
            mapService.removeLayer(mapInstanceKey, regionLayerID);
        }
        catch (Exception e)
        {
            log.error("Unable to remove geofences", e);
            throw new RemoteException("Unable to remove geofences", e);
        }
    }
}
