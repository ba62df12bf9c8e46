/*
 * Adds point, circle, polyline and region annotations to a map held in MapStore under a map
 * instance key, and removes them again by id. Each add method has a short form that takes the name
 * of the map's display coordinate system and delegates to a long form that takes an SRS name. The
 * long form fills defaults for null inputs and generates an id when none is given. Then, holding
 * the MapWrapper's lock, it switches the map's numeric coordinate system to the SRS, finds or
 * creates the named layer, builds and adds the feature, and restores the display system in a
 * finally block. Any failure is logged and rethrown as RemoteException.
 */
package com.obbelio.map.ws.soap;

import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.util.RenditionUtil;
import com.obbelio.map.ws.util.AnnotationUtil;
import com.obbelio.map.ws.util.LabelUtils;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.graphics.Rendition;
import com.zalberio.mapj.FeatureFactory;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Marked Remote so each public method can be exposed as a remote call. Instances hold no state of
 * their own: maps live in MapStore, and the id counter is static.
 */
public class AnnotationService implements Remote {
    private static final Log log = LogFactory.getLog(AnnotationService.class);
    /**
     * Label settings used when the caller passes none. They are parsed only when a layer has to be
     * created, so they never change a layer that already exists. The label expression names the
     * LABEL column that every new layer receives.
     */
    private static final String DEFAULT_LABEL_PROPERTIES =
        "<LabelProperties><DuplicationAllowed>true</DuplicationAllowed><HorizontalAlignment>CENTER</HorizontalAlignment><VerticalAlignment>CENTER</VerticalAlignment>" +
        "  <Priority>5</Priority><OverlapAllowed>false</OverlapAllowed><LabelExpression>LABEL</LabelExpression><LabelFollowingPath>false</LabelFollowingPath>" +
        "<ZoomMin linearUnit=\"km\">0</ZoomMin><ZoomMax linearUnit=\"m\">100</ZoomMax><HorizontalOffset>0</HorizontalOffset><VerticalOffset>0</VerticalOffset><Rendition>" +
        "<![CDATA[<Style><rendition><style font-family=\"Arial\" font-weight=\"2.0\" font-size=\"12.0\" filter=\"halo\" symbol-foreground=\"black\"" +
        " symbol-foreground-opacity=\"1.0\" symbol-background=\"white\" symbol-background-opacity=\"1.0\" /></rendition></Style>]]></Rendition></LabelProperties>";
    /**
     * Point style used when xmlRendition is null: a font symbol with a halo.
     */
    private static final String DEFAULT_RENDITION_POINT =
        "<Style><rendition><style font-family=\"MapInfo Symbols Unicode\" font-size=\"6.0\" filter=\"halo\" symbol-mode=\"font\"" +
        " symbol-foreground=\"black\" symbol-foreground-opacity=\"1.0\" symbol-background=\"white\" symbol-background-opacity=\"1.0\">" +
        "<text>#</text></style></rendition></Style>";
    /**
     * Circle style used when xmlRendition is null: a fill pattern whose tile is the image symbol
     * declared in the same rendition, with a black outline.
     */
    private static final String DEFAULT_RENDITION_CIRCULAR_REGION =
        "<Style><rendition><style fill=\"url(#pat1)\" fill-opacity=\"1.0\" stroke=\"black\" stroke-opacity=\"1.0\" " +
        "stroke-width=\"1\" stroke-linejoin=\"round\" stroke-linecap=\"butt\" stroke-miterlimit=\"3.0\" stroke-dasharray=\"none\" " +
        "marker-continuous=\"none\" parallel-line=\"none\" />" +
        "<symbol id=\"sym1\" fill-opacity=\"1.0\" filter=\"box\" symbol-mode=\"image\" symbol-foreground=\"black\" " +
        "symbol-foreground-opacity=\"1\" symbol-background=\"black\" symbol-background-opacity=\"0\">" +
        "<image href=\"mires:mapinfo/pat17.gif\" /></symbol><pattern id=\"pat1\"><use href=\"#sym1\" /></pattern></rendition></Style>";
    /**
     * Line style used for polylines when xmlRendition is null.
     */
    private static final String DEFAULT_RENDITION_POLYLINE =
        "<Style><rendition><style stroke=\"black\" stroke-opacity=\"1.0\" stroke-width=\"2\" stroke-linejoin=\"round\" stroke-linecap=\"butt\"" +
        " stroke-miterlimit=\"3.0\" stroke-dasharray=\"none\" marker-continuous=\"none\" parallel-line=\"none\" /></rendition></Style>";
    /**
     * Region style used when xmlRendition is null: a solid fill with a black outline.
     */
    private static final String DEFAULT_RENDITION_REGION =
        "<Style><rendition><style fill=\"#c6c3c6\" fill-opacity=\"1.0\" stroke=\"black\" stroke-opacity=\"1.0\" " +
        "stroke-width=\"1\" stroke-linejoin=\"round\" stroke-linecap=\"butt\" stroke-miterlimit=\"3.0\" stroke-dasharray=\"none\" " +
        "marker-continuous=\"none\" parallel-line=\"none\" /></rendition></Style>";
    /**
     * Layers are looked up by name, so every caller that omits layerName shares one layer per
     * geometry kind, such as this one for points.
     */
    private static final String DEFAULT_LAYERNAME_POINT = "ANNOTATION_POINT";
    private static final String DEFAULT_LAYERNAME_CIRCULAR_REGION = "ANNOTATION_CIRCULAR_REGION";
    private static final String DEFAULT_LAYERNAME_POLYLINE = "ANNOTATION_POLYLINE";
    private static final String DEFAULT_LAYERNAME_REGION = "ANNOTATION_REGION";
    /**
     * Shared by all instances. It guards only the generated ids, not the map.
     */
    private static final Object locked = new Object();
    /**
     * The last id handed out. It is read and written only while holding locked, so generated ids
     * strictly increase within one JVM, even when the clock stands still or steps back.
     */
    private static long lastId = 0;
    /**
     * Adds a point to a layer, using the map's display coordinate system.
     *
     * @return the id of the layer the point was added to
     * @throws RemoteException
     */
    public String addPoint(String mapInstanceKey, String layerName, String uniqueId, double x, double y, String xmlRendition, String label, String xmlLabelProperties) throws RemoteException {
        // The label properties argument is not logged.
        log.debug("WebServices, AnnotationService.addPoint: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + x + ", " + y + ", " + xmlRendition + ", " + label);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        // The same lock is taken again in the long form, which Java monitors allow. Holding it
        // here means the display system name is read and the add finishes in one locked span.
        synchronized (mapWrapper) {
            return addPoint(mapInstanceKey, layerName, uniqueId, x, y, xmlRendition, label, xmlLabelProperties, CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys()));
        }
    }

    /**
     * Returns the id of the layer that received the point, whether it already existed or was just
     * created.
     */
    public String addPoint(String mapInstanceKey, String layerName, String uniqueId, double x, double y, String xmlRendition, String label, String xmlLabelProperties, String srsName) throws RemoteException {
        log.debug("WebServices, AnnotationService.addPoint: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + x + ", " + y + ", " + xmlRendition + ", " + label + ", " + srsName);
        Rendition labelRendition = null;
        FeatureLayer layer = null;

        // Unlike the other add methods, this one also treats an empty string as absent.
        if (xmlLabelProperties == null || xmlLabelProperties.equals(""))
            {xmlLabelProperties = DEFAULT_LABEL_PROPERTIES;}

        if (layerName == null)
            {layerName = DEFAULT_LAYERNAME_POINT;}

        if (xmlRendition == null)
            {xmlRendition = DEFAULT_RENDITION_POINT;}

        // An empty label keeps the LABEL attribute non-null.
        if (label == null)
            {label = "";}

        // With no id given, the id is the millisecond clock value as decimal text, moved past the
        // last generated id when needed.
        if (uniqueId == null) {
            synchronized (locked) {
                // Example: if lastId is 1000 and two calls both read the clock as 1000, the first
                // gets max(1000, 1001) = 1001 and the second gets 1002.
                uniqueId = "" + (lastId = Math.max(System.currentTimeMillis(), lastId + 1));
            }
        }
        String layerId = null;
        // Every failure inside the block, including a bad srsName, an unparsable style or a failed
        // layer lookup, ends in the catch below.
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                // The map's numeric coordinate system is set to the caller's SRS only for this
                // add. The finally block puts back the display system, so later users of the map
                // do not see the caller's SRS.
                mapWrapper.getMapJ().setNumericCoordSys(CoordSysFactory.createCoordSys(srsName));
                try {
                    // Find-or-create: a new layer gets columns ID and LABEL, both created with the
                    // same type code, and label properties parsed from the XML. For an existing
                    // layer, xmlLabelProperties is ignored.
                    layerId = AnnotationUtil.getLayerID(mapWrapper, layerName);
                    if (layerId == null) {
                        layerId = AnnotationUtil.addAnnotationLayer(mapWrapper, layerName, LabelUtils.getBaseLabelProperties(xmlLabelProperties), new String[] { "ID", "LABEL" },
                                                                    new int[] { 7, 7 }).getName();
                    }
                    // The cast assumes that whatever is registered under this id is a
                    // FeatureLayer. Anything else throws, and the catch below reports it.
                    layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
                    // The label style comes from the layer, not from the request, so all features
                    // in one layer label alike.
                    labelRendition = layer.getLabelProperties().getRendition();
                    // The attribute order must match the column order ID, LABEL set when the layer
                    // was created.
                    Attribute[] attributes = new Attribute[] {
                        new Attribute(uniqueId),
                        new Attribute(label)
                    };
                    FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
                    // The id is also the primary key. removeFeature builds the same key to find
                    // the feature, so callers must reuse the id to delete it.
                    PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
                    Feature point = ff.createPoint(new DoublePoint(x, y), RenditionUtil.create(xmlRendition), labelRendition, attributes, primaryKey);
                    layer.addFeature(point);
                } finally {
                    // This runs even when the add throws, so a failed call never leaves the map in
                    // the caller's SRS.
                    mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                }
            }
        } catch (Exception e) {
            // The cause is kept in the RemoteException, so the remote caller can see the
            // underlying error.
            log.error("Unable to add point", e);
            throw new RemoteException("Unable to add point", e);
        }
        return layerId;
    }

    /**
     * Same pattern as addPoint: the short form supplies the display coordinate system's name and
     * keeps the map locked across the delegated call.
     */
    public String addCircularRegion(String mapInstanceKey, String layerName, String uniqueId, double x, double y, double radius, String linearUnit, String xmlRendition, String label, String xmlLabelProperties)
        throws RemoteException {
        log.debug("WebServices, AnnotationService.addCircularRegion: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + x + ", " + y + ", " + radius + ", " + linearUnit + ", " + xmlRendition + ", " + label);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            return addCircularRegion(mapInstanceKey, layerName, uniqueId, x, y, radius, linearUnit, xmlRendition, label, xmlLabelProperties,
                                     CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys()));
        }
    }
    /**
     * Returns the layer id. radius is measured in linearUnit, not in the coordinate system's
     * units.
     */
    public String addCircularRegion(String mapInstanceKey, String layerName, String uniqueId, double x, double y, double radius, String linearUnit, String xmlRendition, String label, String xmlLabelProperties,
                                    String srsName) throws RemoteException {
        log.debug("WebServices, AnnotationService.addCircularRegion: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + x + ", " + y + ", " + radius + ", " + linearUnit + ", " + xmlRendition + ", " + label + ", " +
                  srsName);
        Rendition labelRendition = null;

        // Only null is replaced here; an empty string is passed on to the label parser.
        if (xmlLabelProperties == null)
            {xmlLabelProperties = DEFAULT_LABEL_PROPERTIES;}

        if (layerName == null)
            {layerName = DEFAULT_LAYERNAME_CIRCULAR_REGION;}

        if (xmlRendition == null)
            {xmlRendition = DEFAULT_RENDITION_CIRCULAR_REGION;}

        if (label == null)
            {label = "";}

        if (uniqueId == null) {
            synchronized (locked) {
                uniqueId = "" + (lastId = Math.max(System.currentTimeMillis(), lastId + 1));
            }
        }
        String layerId = null;
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                mapWrapper.getMapJ().setNumericCoordSys(CoordSysFactory.createCoordSys(srsName));
                try {
                    layerId = AnnotationUtil.getLayerID(mapWrapper, layerName);
                    if (layerId == null) {
                        layerId = AnnotationUtil.addAnnotationLayer(mapWrapper, layerName, LabelUtils.getBaseLabelProperties(xmlLabelProperties), new String[] { "ID", "LABEL" },
                                                                    new int[] { 7, 7 }).getName();
                    }
                    // Unit selection is case-insensitive. null or "km" gives kilometers; "mi", "m"
                    // and "ft" give mile, meter and foot. For example, "MI" becomes miles, while
                    // "yd" throws. The check runs after the layer lookup, so a rejected unit can
                    // still leave a newly created layer on the map.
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
                    // The layer is looked up by name a second time; this gives the same id as
                    // layerId above.
                    FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(AnnotationUtil.getLayerID(mapWrapper, layerName));

                    labelRendition = layer.getLabelProperties().getRendition();

                    // The layer must have exactly two columns. An existing layer of this name with
                    // a different schema therefore rejects the circle instead of getting
                    // misaligned attributes. Only this method makes the check.
                    int col_counts = layer.getTableInfo().getColumnCount();
                    if (col_counts != 2)
                        {throw new Exception("column count not compatible");}

                    Attribute[] attributes = new Attribute[] { new Attribute(uniqueId), new Attribute(label) };
                    PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
                    FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
                    // the circle is approximated with 30 sides
                    Feature feat = ff.createCircularRegion(0, new DoublePoint(x, y), radius, lu, 30, RenditionUtil.create(xmlRendition), labelRendition, attributes, primaryKey);
                    // The feature is added while the caller's SRS is still in effect; the finally
                    // block restores the display system afterwards.
                    layer.addFeature(feat);
                } finally {
                    mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                }
            }
        } catch (Exception e) {
            // Logged and rethrown with an empty message; the original exception is kept as the
            // cause.
            log.error("", e);
            throw new RemoteException("", e);
        }
        return layerId;
    }

    /**
     * Concatenating the points array logs its reference, not its coordinates.
     */
    public String addPolyline(String mapInstanceKey, String layerName, String uniqueId, double[] points, String xmlRendition, String label, String xmlLabelProperties) throws RemoteException {
        log.debug("WebServices, AnnotationService.addPolyline: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + points + ", " + xmlRendition + ", " + label);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            return addPolyline(mapInstanceKey, layerName, uniqueId, points, xmlRendition, label, xmlLabelProperties, CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys()));
        }
    }

    /**
     * points is passed unchanged to the feature factory; its layout is whatever createPolyLine
     * expects. Returns the layer id.
     */
    public String addPolyline(String mapInstanceKey, String layerName, String uniqueId, double[] points, String xmlRendition, String label, String xmlLabelProperties, String srsName) throws RemoteException {
        log.debug("WebServices, AnnotationService.addPolyline: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + points + ", " + xmlRendition + ", " + label + ", " + srsName);
        Rendition labelRendition = null;
        FeatureLayer layer = null;

        // Only null falls back to the default label properties, and they are used only if the
        // layer must be created.
        if (xmlLabelProperties == null)
            {xmlLabelProperties = DEFAULT_LABEL_PROPERTIES;}

        if (layerName == null)
            {layerName = DEFAULT_LAYERNAME_POLYLINE;}

        if (xmlRendition == null)
            {xmlRendition = DEFAULT_RENDITION_POLYLINE;}

        if (label == null)
            {label = "";}

        // Same id scheme as the other add methods, sharing the one static counter, so ids stay
        // unique across all geometry kinds.
        if (uniqueId == null) {
            synchronized (locked) {
                uniqueId = "" + (lastId = Math.max(System.currentTimeMillis(), lastId + 1));
            }
        }
        String layerId = null;
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                mapWrapper.getMapJ().setNumericCoordSys(CoordSysFactory.createCoordSys(srsName));
                try {
                    layerId = AnnotationUtil.getLayerID(mapWrapper, layerName);
                    if (layerId == null) {
                        layerId = AnnotationUtil.addAnnotationLayer(mapWrapper, layerName, LabelUtils.getBaseLabelProperties(xmlLabelProperties), new String[] { "ID", "LABEL" },
                                                                    new int[] { 7, 7 }).getName();
                    }
                    // The layer's id can differ from the name passed in, so the lookup uses the id
                    // resolved above.
                    layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
                    labelRendition = layer.getLabelProperties().getRendition();
                    Attribute[] attributes = new Attribute[] {
                        new Attribute(uniqueId),
                        new Attribute(label)
                    };
                    FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
                    PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
                    // The style XML is parsed here. A malformed rendition fails before anything is
                    // added, but after any new layer was created.
                    Feature point = ff.createPolyLine(points, RenditionUtil.create(xmlRendition), labelRendition, attributes, primaryKey);
                    layer.addFeature(point);
                } finally {
                    // This restores the display system whether or not the add succeeded.
                    mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RemoteException("", e);
        }
        return layerId;
    }

    /**
     * Short form; it behaves like the other add methods' short forms.
     */
    public String addRegion(String mapInstanceKey, String layerName, String uniqueId, double[] points, String xmlRendition, String label, String xmlLabelProperties) throws RemoteException {
        log.debug("WebServices, AnnotationService.addRegion: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + points + ", " + xmlRendition + ", " + label);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            return addRegion(mapInstanceKey, layerName, uniqueId, points, xmlRendition, label, xmlLabelProperties, CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys()));
        }
    }

    /**
     * As for polylines, points goes unchanged to createRegion. Returns the layer id.
     */
    public String addRegion(String mapInstanceKey, String layerName, String uniqueId, double[] points, String xmlRendition, String label, String xmlLabelProperties, String srsName) throws RemoteException {
        log.debug("WebServices, AnnotationService.addRegion: " + mapInstanceKey + ", " + layerName + ", " + uniqueId + ", " + points + ", " + xmlRendition + ", " + label + ", " + srsName);
        Rendition labelRendition = null;
        FeatureLayer layer = null;

        if (xmlLabelProperties == null)
            {xmlLabelProperties = DEFAULT_LABEL_PROPERTIES;}

        if (layerName == null)
            {layerName = DEFAULT_LAYERNAME_REGION;}

        if (xmlRendition == null)
            {xmlRendition = DEFAULT_RENDITION_REGION;}

        if (label == null)
            {label = "";}

        // Callers that omit the id receive only the layer id back, so they cannot learn the
        // generated id from this call to remove the feature later.
        if (uniqueId == null) {
            synchronized (locked) {
                uniqueId = "" + (lastId = Math.max(System.currentTimeMillis(), lastId + 1));
            }
        }
        String layerId = null;
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                mapWrapper.getMapJ().setNumericCoordSys(CoordSysFactory.createCoordSys(srsName));
                try {
                    layerId = AnnotationUtil.getLayerID(mapWrapper, layerName);
                    if (layerId == null) {
                        layerId = AnnotationUtil.addAnnotationLayer(mapWrapper, layerName, LabelUtils.getBaseLabelProperties(xmlLabelProperties), new String[] { "ID", "LABEL" },
                                                                    new int[] { 7, 7 }).getName();
                    }
                    // The region goes into the layer found or created above, which by default is
                    // the one shared by all unnamed region annotations.
                    layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
                    labelRendition = layer.getLabelProperties().getRendition();
                    Attribute[] attributes = new Attribute[] {
                        new Attribute(uniqueId),
                        new Attribute(label)
                    };
                    FeatureFactory ff = mapWrapper.getMapJ().getFeatureFactory();
                    PrimaryKey primaryKey = new PrimaryKey(new Attribute(uniqueId));
                    // The default region style is used only when xmlRendition is null.
                    Feature point = ff.createRegion(points, RenditionUtil.create(xmlRendition), labelRendition, attributes, primaryKey);
                    layer.addFeature(point);
                } finally {
                    mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw new RemoteException("", e);
        }
        return layerId;
    }

    /**
     * No default is applied to layerName here, so a feature added under a default layer name must
     * be removed by passing that name explicitly. The coordinate system is not touched, because
     * removal works by key alone.
     */
    public void removeFeature(String mapInstanceKey, String layerName, String uniqueId) throws RemoteException {
        log.debug("WebServices, AnnotationService.removeFeature: " + mapInstanceKey + ", " + layerName + ", " + uniqueId);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                // Unlike the add methods, this never creates a missing layer; an unknown name ends
                // in the catch below.
                String layerId = AnnotationUtil.getLayerID(mapWrapper, layerName);
                if (layerId == null)
                    {throw new Exception("Layer " + layerName + " not found");}
                FeatureLayer layer = (FeatureLayer)mapWrapper.getMapJ().getLayers().get(layerId);
                // Matches the feature by the same single-attribute key the add methods built from
                // uniqueId.
                layer.removeFeature(new PrimaryKey(new Attribute(uniqueId)));
            }
        } catch (Exception e) {
            // Both the log entry and the rethrown exception name the id that could not be removed.
            log.error("Unable to remove geofence " + uniqueId, e);
            throw new RemoteException("Unable to remove geofence " + uniqueId, e);
        }
    }
}
