/*
 * Serves map-service requests against map instances kept in MapStore and found by a map instance
 * key. It reads and sets bounds, center, zoom and coordinate systems, switches layer and group
 * visibility, sets workspace properties, renders map images, builds a KML ground overlay,
 * describes the map and its layers, lists named views and measures between selected features. Many
 * methods lock the MapWrapper and switch the shared MapJ's numeric coordinate system or distance
 * units for a single call, then reset them in a finally block, so the caller's srs or unit applies
 * only to that request. Methods that move the view take a zoom, center and bounds snapshot with
 * getState before and after the change and fire the pair as a "zoom" property change on the
 * wrapper. Output text comes from the caller's ISerializer. The static helpers compute layer
 * extents and query the features behind a selection.
 */
package com.obbelio.map.ws;

import com.obbelio.geocoder.MapInfo2JTSConverter;
import com.obbelio.map.loader.WorkspaceLoader;
import com.obbelio.map.navigator.controller.DefaultRenderMapCommand;
import com.obbelio.map.navigator.wsnav.BaseLayerFactory;
import com.obbelio.map.navigator.wsnav.GoogleLayer;
import com.obbelio.map.navigator.wsnav.SignatureRenderer;
import com.obbelio.map.om.BarChartTheme;
import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.GradSymbol;
import com.obbelio.map.om.IndividualValue;
import com.obbelio.map.om.Label;
import com.obbelio.map.om.Labelable;
import com.obbelio.map.om.LayerGroup;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.PieChartTheme;
import com.obbelio.map.om.RangedTheme;
import com.obbelio.map.om.SelectionTheme;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.exportkml.server.GoogleEarthService;
import com.obbelio.map.tools.nv.NamedView;
import com.obbelio.map.tools.nv.server.GetPropertiesCommand;
import com.obbelio.map.tools.nv.server.NamedViewsSortByName;
import com.obbelio.map.tools.nv.server.TableViewsParser;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.ws.entity.Coord;
import com.obbelio.map.ws.entity.LayerStatus;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.util.WSUtil;
import com.obbelio.map.ws.util.XMLProperties;
import com.obbelio.map.ws.util.kml.KMLUtils;
import com.obbelio.util.SpringContextUtil;
import com.obbelio.util.StringUtil;
import com.obbelio.util.Tools;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordSysFactory;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.AttOperator;
import com.zalberio.dp.AttTuple;
import com.zalberio.dp.Attribute;
import com.zalberio.dp.Feature;
import com.zalberio.dp.FeatureSet;
import com.zalberio.dp.Geometry;
import com.zalberio.dp.PrimaryKey;
import com.zalberio.dp.QueryParams;
import com.zalberio.dp.SearchType;
import com.zalberio.dp.TableInfo;
import com.zalberio.mapj.BaseLabelProperties;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.csys.CoordSysXMLCreator;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;

/**
 * Holds no map state of its own beyond constants. Each map, workspace and layer it touches is
 * reached through MapStore or passed in by the caller.
 */
public class MapFacade {

    /**
     * Created eagerly when the class loads; the private constructor leaves get() as the way to
     * obtain the instance.
     */
    private static final MapFacade instance = new MapFacade();
    public static MapFacade get() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(MapFacade.class);

    /**
     * Parameters for the attribute search in getFeatureSet, which getLayerBounds reaches for
     * selection themes; getSelectionFeatureSet and the whole-layer geometry scan pass their own
     * parameters instead.
     */
    private static final QueryParams QUERY_PARAMS = new QueryParams(SearchType.mbr, true, true, true, true, true);

    /**
     * Workspace property that getImage fills in on a render when it is absent: "0" when a base
     * layer is active, "1" otherwise.
     */
    private static final String PROPERTY_TRANSPARENT_TAG = "com.zalberio.render.backgroundTransparency";


    /**
     * Collects the zoomable layers through WSUtil and serializes them as an array, so an empty
     * list yields an empty array rather than null.
     */
    public static String getZoomableLayers(MapWrapper mapWrapper, Workspace workspace, ISerializer serializer) {
        List<LayerStatus> result = WSUtil.getZoomableLayers(mapWrapper, workspace);
        return serializer.serialize(result.toArray(new LayerStatus[0]));
    }

    /**
     * A layerId of -1 asks for the union of all zoomable layers. Layers without bounds are logged
     * and skipped. If none has bounds, null is serialized. Without srs, the extent is in the
     * display coordinate system.
     */
    public static String getLayerExtent(MapWrapper mapWrapper, int layerId, String srs, ISerializer serializer) {
        // Stays null until some layer yields bounds, which is how the all-layers case ends up
        // serializing null when no layer has any.
        DoubleRect dr = null;
        if (srs == null) {
            // Without srs the display coordinate system's name is used, so that name both sets the
            // system of the bounds and is serialized next to them.
            srs = CoordSysXMLCreator.constructSrsName(mapWrapper.getMapJ().getDisplayCoordSys());
        }
        // The sentinel -1 selects the all-layers path; any other value, including an ID that
        // matches nothing, goes straight to getLayerBounds.
        if (layerId == -1) {
            Workspace workspace = mapWrapper.getWorkspace();
            List<LayerStatus> zoomableLayers = WSUtil.getZoomableLayers(mapWrapper, workspace);
            for (LayerStatus status : zoomableLayers) {
                DoubleRect rect = getLayerBounds(status.getId(), srs, mapWrapper);
                if (rect != null) {
                    if (dr == null) {
                        // The first rectangle found becomes the accumulator and later ones are
                        // merged into it, e.g. x from 0 to 10 merged with x from 5 to 20 covers 0
                        // to 20.
                        dr = rect;
                    } else {
                        dr.merge(rect);
                    }
                } else {
                    // A layer without bounds only shows up in the debug log; the union is built
                    // from the remaining layers.
                    log.debug("Error obtaining Bounding Box for layer: " + status.getId());
                }
            }
        } else {
            dr = getLayerBounds(layerId, srs, mapWrapper);
        }
        // The srs name is serialized with the rectangle so the caller knows which system the
        // numbers are in.
        return serializer.serialize(srs, dr);

    }

    /**
     * Finds a layer's extent in srs by one of three routes. A layer held by the MapJ uses its
     * table bounds, or a scan of its geometries, padded by 10%. A theme layer takes its parent's
     * extent. Any other ID is treated as a layer group, and the extents of its zoomable members
     * are merged. Returns null when no route yields bounds.
     */
    public static DoubleRect getLayerBounds(int layerId, String srs, MapWrapper mapWrapper) {
        DoubleRect dr = null;

        CoordSys coordSys = CoordSysFactory.createCoordSys(srs);

        MapJ mapJ = mapWrapper.getMapJ();
        // The MapJ's numeric system is set to srs so the rectangle read back after the 10% padding
        // below comes out in srs as well.
        mapJ.setNumericCoordSys(coordSys);
        com.zalberio.mapj.Layers layers = mapJ.getLayers();

        // MapJ layers are keyed by the layer ID as a string, so ID 7 is looked up as "7"; a null
        // result means the ID is not a MapJ layer.
        FeatureLayer featureLayer = (FeatureLayer) layers.get("" + layerId);
        if (featureLayer != null) {
            try {
                // The table's stored bounds are converted in place by forward, from the table's
                // own coordinate system into srs.
                dr = new DoubleRect(featureLayer.getTableInfo().getBounds());
                if (dr != null){
                    new CoordTransform(featureLayer.getTableInfo().getCoordSys(), coordSys).forward(dr);
                }
            } catch (Exception ex) {
                log.error("Error obtaining the layer bounds: ", ex);
            }

            // dr is still null here only when reading the table bounds threw before the rectangle
            // was built; the fallback then scans every geometry of the layer.
            if (dr == null) {
                FeatureSet fs = null;
                try {
                    // An empty column list with geometry-only parameters fetches geometries
                    // without attribute values, which is all the bounds need.
                    fs = featureLayer.searchAll(Collections.EMPTY_LIST, QueryParams.GEOM_ONLY_PARAMS);
                    Feature feature = null;
                    dr = new DoubleRect();
                    // initBounds readies the rectangle to be grown by merging each feature's
                    // bounds in turn.
                    dr.initBounds();
                    while ((feature = fs.getNextFeature()) != null) {
                        DoubleRect rect = feature.getGeometry().getBounds();
                        dr.merge(rect);
                    }
                } catch (Exception ex) {
                    log.error("Error while finding the layer bounds", ex);
                } finally {
                    // The feature set is disposed in finally so it is released even when the scan
                    // throws; an error while disposing is only logged.
                    if (fs != null) {
                        try {
                            fs.dispose();
                        } catch(Exception ex) {
                            log.error("Error disposing of FeatureSet", ex);
                        }
                    }
                }
            }

            try {
                // The current view is saved so the padding step below leaves the visible map as it
                // was.
                DoubleRect backup = mapJ.getBounds();
                mapJ.setBounds(dr);
                // Fitting the view to the layer and scaling the zoom by 1.1 widens the rectangle
                // by 10%, e.g. a zoom of 50 becomes 55. The widened bounds are read back before
                // the saved view is restored.
                mapJ.setZoom(mapJ.getZoom() * 1.1);
                dr = mapJ.getBounds();
                mapJ.setBounds(backup);
            } catch (Exception ex) {
                log.error("Error while adjusting the bounds to 10%", ex);
            }

            // A layer held by the MapJ returns here; the geoset routes below only run for IDs the
            // MapJ does not hold.
            return dr;

        }

        Workspace workspace = mapWrapper.getWorkspace();
        // IDs absent from the MapJ are looked up in the workspace geoset, where theme layers and
        // layer groups live.
        LayerInterface layerInterface = workspace.getGeoset().findLayerByID(layerId);

        if (layerInterface instanceof ThemeLayer) {
            // A theme layer takes its parent's extent: the parent is found by name to get its
            // layer ID, and the bounds are computed again for that ID in the same srs.
            String layerName = ((ThemeLayer) layerInterface).getParent().getName();

            LayerInterface layerByName = workspace.getGeoset().findLayerByName(layerName);
            return getLayerBounds(layerByName.getLayerID(), srs, mapWrapper);

        }

        // Otherwise the ID is treated as a layer group and the geoset is walked layer by layer. A
        // failure anywhere is logged, and whatever dr holds at that point is returned.
        try {
            for (int i = 0; i < workspace.getGeoset().size(); ++i) {
                LayerInterface li = workspace.getGeoset().layerAt(i);

                // For a SelectionTheme, dr is set from the bounds of the features that its
                // selected primary keys match, fetched through getFeatureSet.
                if (li instanceof SelectionTheme) {
                    SelectionTheme selection = (SelectionTheme) li;

                    FeatureSet fs = null;
                    try {
                        fs = getFeatureSet(selection, mapJ);
                        Feature feature = null;
                        dr = new DoubleRect();
                        dr.initBounds();
                        while ((feature = fs.getNextFeature()) != null) {
                            DoubleRect rect = feature.getGeometry().getBounds();
                            dr.merge(rect);
                        }
                    } catch (Exception ex) {
                        log.error("Error while finding the layer bounds", ex);
                    } finally {
                        if (fs != null) {
                            try {
                                fs.dispose();
                            } catch(Exception ex) {
                                log.error("Error disposing of FeatureSet", ex);
                            }
                        }
                    }

                } else if (li.getLayerGroup() != null && li.getLayerGroup().getLayerID()==layerId) {
                    // A member of the requested group counts only when WSUtil reports it zoomable.
                    // Its own extent is computed recursively in the same srs and merged into dr.
                    if (WSUtil.isLayerZoomable(li, workspace)) {
                        DoubleRect res = getLayerBounds(li.getLayerID(), srs, mapWrapper);
                        if (res != null) {
                            if (dr == null) {
                                dr = res;
                            } else {
                                dr.merge(res);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            log.error("Error finding bounds of the LayerGroup", ex);
        }
        return dr;
    }

    private MapFacade() {
    }


    /**
     * Changes the coordinate system the map is displayed in. Unlike the view setters it fires no
     * "zoom" event. A failure is logged and rethrown.
     */
    public void setDisplayCoordSys(String mapInstanceKey, String srsName) throws Exception {
        log.debug("WebServices, MapService.setDisplayCoordSys: " +
                mapInstanceKey + ", " + srsName);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapJ = mapWrapper.getMapJ();
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            mapJ.setDisplayCoordSys(coordSys);
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }


    /**
     * Sets the numeric coordinate system for later calls on this map. Methods that take their own
     * srs switch it only for their own duration and then reset it.
     */
    public void setNumericCoordSys(String mapInstanceKey, String srsName) throws Exception {
        log.debug("WebServices, MapService.setNumericCoordSys: " +
                mapInstanceKey + ", " + srsName);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapJ = mapWrapper.getMapJ();
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            mapJ.setNumericCoordSys(coordSys);
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Sets one workspace property on the map's workspace; a failure is logged and rethrown to the
     * caller.
     */
    public void setWorkspaceProperty(String mapInstanceKey,
                                     String key, String value) throws Exception {
        log.debug("WebServices, MapService.setWorkspaceProperty: " +
                mapInstanceKey + ", " +
                key + ", " +
                value);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            mapWrapper.getMapJ();
            Workspace workspace = mapWrapper.getWorkspace();
            workspace.setProperty(key, value);
        } catch (Exception e) {
            log.error("Unable set workspace properties", e);
            throw e;
        }
    }


    /**
     * Copies every key of an XML property document into the workspace.
     */
    public void setWorkspaceProperties(String mapInstanceKey,
                                       String xmlProperties) throws Exception {
        log.debug("WebServices, MapService.setWorkspaceProperties: " +
                mapInstanceKey + ", " + xmlProperties);
        try {
            // XMLProperties is built before the map is looked up, so any error it raises comes
            // before the workspace is touched.
            XMLProperties properties = new XMLProperties(xmlProperties);
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            mapWrapper.getMapJ();
            Workspace workspace = mapWrapper.getWorkspace();
            // Keys are copied one at a time, so if a later setProperty throws, the keys copied
            // before it stay set.
            for (Iterator it = properties.getKeys().iterator(); it.hasNext();) {
                String key = (String)it.next();
                workspace.setProperty(key, properties.get(key));
            }
        } catch (Exception e) {
            log.error("Unable set workspace properties", e);
            throw e;
        }
    }

    /**
     * Applies visibility in two passes over three parallel arrays that share one index, so
     * visibles and labelVisibles need at least as many entries as layerIDs. The first pass updates
     * layers and their labels. The second pass then applies group visibility to each member layer,
     * on top of the first pass.
     */
    public void setVisibilities(String mapInstanceKey, String[] layerIDs,
                                boolean[] visibles, boolean[] labelVisibles) throws Exception {
        log.debug("WebServices, MapService.setVisibilities: " +
                mapInstanceKey + ", " + Arrays.deepToString(layerIDs));

        // The wrapper is looked up once and held in a final local so the anonymous visitor below
        // can reach it.
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        MapJ mapJ = null;
        try {
            Workspace workspace = mapWrapper.getWorkspace();
            for (int i = 0; i < layerIDs.length; i++) {
                String layerID = layerIDs[i];
                boolean visible = visibles[i];
                boolean labelVisible = labelVisibles[i];
                // An ID that names no layer is skipped in this pass; it may still name a group in
                // the second pass.
                LayerInterface li = workspace.getGeoset().findLayerByID(layerID);
                if (li != null) {
                    li.setVisible(visible);
                    if (li instanceof TableLayer) {
                        TableLayer tableLayer = (TableLayer)li;

                        // Making a table layer visible also gives it a display status when it has
                        // none or "Off". The status is "Global" when the workspace property
                        // com.obbelio.map.loader.enable_off_overrides is "true" in any letter case
                        // and the layer has an override visual description; otherwise it is
                        // "Graphics".
                        if (tableLayer.isVisible()) {

                            if ((li.getDisplayStatus() == null) || (("Off").equals(li.getDisplayStatus()))) {
                                if (("true").equalsIgnoreCase(workspace.getProperty("com.obbelio.map.loader.enable_off_overrides")) && (tableLayer.getOverrideVisualDescription() != null)) {
                                    li.setDisplayStatus("Global");
                                } else {
                                    li.setDisplayStatus("Graphics");
                                }
                            }
                        } else {
                            // Hiding a layer fills in "Off" only when no status exists; a status
                            // that is already set is left unchanged.
                            if (li.getDisplayStatus() == null) {
                                li.setDisplayStatus("Off");
                            }
                        }
                    } else {
                        log.debug("Layer is not a TableLayer: " + li.getClass());
                    }
                    mapJ = mapWrapper.getMapJ();
                    com.zalberio.mapj.Layers layers = mapJ.getLayers();
                    // The matching MapJ layer is keyed by layer ID. When there is none, the geoset
                    // layer must be a ThemeLayer, and its theme inside the parent's ThemeList is
                    // enabled or disabled instead of a layer.
                    FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
                    if (layer == null) {
                        LayerInterface parent = ((ThemeLayer) li).getParent();
                        log.debug("Parent layer: " + parent.getName());
                        layer = (FeatureLayer) layers.get(parent.getLayerID() + "");
                        ThemeList tl = layer.getThemeList();
                        tl.getTheme(li.getLayerID() + "").setEnabled(visible);
                    }

                    log.debug("Feature layer: " + layer.getName());
                    WorkspaceLoader.checkTransparentOverride(layer, mapWrapper);

                    // For labelable layers, both the workspace label's auto flag and the MapJ
                    // layer's auto-labelling follow labelVisible. Nothing changes when the layer
                    // has no label. The MapJ layer here is looked up with the ID as given, not
                    // with the parent's ID.
                    if (li instanceof Labelable) {
                        Label label = ((Labelable) li).getLabel();
                        if (label != null) {
                            label.setAuto(labelVisible);
                        }
                        FeatureLayer featureLayer = (FeatureLayer) layers.get(layerID);
                        if (label != null) {
                            featureLayer.setAutoLabel(labelVisible);
                        }
                    }
                }
            }

            for (int i = 0; i < layerIDs.length; i++) {
                String layerID = layerIDs[i];
                boolean visible = visibles[i];

                // The second pass handles the IDs that name layer groups, after every layer
                // setting of the first pass has been applied.
                LayerGroup group = workspace.getGeoset().findLayerGroupByID(layerID);
                if (group != null) {
                    group.setVisible(visible);

                    // The visitor leaves nested groups alone. It enables each member layer, or the
                    // member's theme within its parent, from group.isReallyVisible() rather than
                    // from the flag just passed in.
                    group.accept(null, new LayerGroup.GroupVisitor() {

                        public void visit(Object context, LayerGroup layerGroup)
                                throws Exception {

                        }

                        public void visit(Object context, LayerInterface li)
                                throws Exception {

                            // The MapJ layers are fetched for each visited member through the
                            // captured wrapper.
                            Layers layers = mapWrapper.getMapJ().getLayers();
                            FeatureLayer layer = (FeatureLayer) layers.get(li.getLayerID() + "");
                            if (layer == null) {
                                LayerInterface parent = ((ThemeLayer) li).getParent();
                                log.debug("Parent layer: " + parent.getName());
                                layer = (FeatureLayer) layers.get(parent.getLayerID() + "");
                                ThemeList tl = layer.getThemeList();
                                tl.getTheme(li.getLayerID() + "").setEnabled(group.isReallyVisible());
                            } else {
                                layer.setEnabled(group.isReallyVisible());
                            }

                        }




                    });
                }




            }
        } catch (Exception e) {
            log.error("Unable to set visibility", e);
            throw e;
        }
    }

    /**
     * Reads the current map bounds in srsName through WSUtil and serializes them together with
     * that name.
     */
    public String getBounds(String mapInstanceKey, String srsName, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getBounds: " + mapInstanceKey + ", " + srsName);
        try {
            return serializer.serialize(srsName, WSUtil.getBounds(mapInstanceKey, srsName));
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Returns a KML document made of a header, one ground overlay named "img" and the closing
     * part. The overlay's image URL comes from the service bean in the Spring context, and its box
     * is the current map bounds in WGS84 longitude and latitude. Its transparency is passed as a
     * two-digit hex value.
     */
    public String getKml(String mapInstanceKey, String urlBase, boolean privateToken, String translucidity, boolean transparent, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getKml: " + mapInstanceKey);

        try {
            ApplicationContext ctx = SpringContextUtil.getApplicationContext();
            GoogleEarthService service =
                    ctx.getBean("googleEarthService", GoogleEarthService.class);

            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

            // Bounds are requested in WGS84 longitude/latitude because KML ground overlay boxes
            // are given in those coordinates.
            String srsName = CoordSysXMLCreator.constructSrsName(CoordSys.longLatWGS84);
            DoubleRect bounds = WSUtil.getBounds(mapInstanceKey, srsName);

            // With longitude as x and latitude as y, the top edge is north, the bottom edge south,
            // the right edge east and the left edge west.
            double north = bounds.ymax;
            double south = bounds.ymin;
            double east = bounds.xmax;
            double west = bounds.xmin;

            // The service builds the overlay URL from urlBase, the map, its key and the
            // translucidity settings.
            String url = service.getGroundOverlayUrl(urlBase, mapWrapper,
                    mapInstanceKey, translucidity, transparent);

            // With privateToken the token comes from WSUtil.getPrivateKMLToken; without it the raw
            // workspace property is used. In either case nothing is appended when the token is
            // null.
            if (privateToken) {

                String tok = WSUtil.getPrivateKMLToken(mapWrapper.getWorkspace());
                if (tok != null) {
                    // The token is joined with "&amp;" because the URL is embedded in XML.
                    url = url + "&amp;privateToken=" + tok;
                }
            } else {
                String tok = mapWrapper.getWorkspace().getProperty(GoogleLayer.WORKSPACE_PROPERTY_KML_PRIVATE_TOKEN);
                if (tok != null) {
                    url = url + "&amp;privateToken=" + tok;
                }
            }

            // translucidity is a percentage and is only parsed when transparent is true. For
            // example, 40 gives 255 - (int)(0.4 * 255) = 153, which is "99" in hex. Opaque is 255,
            // or "ff". A value under 16 is padded with a leading zero to two hex digits.
            int transparency = 255;
            if (transparent) {
                // translucidity must parse as a float when transparent is true, or the
                // NumberFormatException is logged and rethrown; it is not read at all otherwise.
                transparency = 255 - (int)((Float.parseFloat(translucidity) / 100) * 255);
            }
            String hexTransparence = String.format("%02x", transparency);

            String kml = KMLUtils.getKmlHeader();


            kml += KMLUtils.getKmlGrounOverlay("img", url, north, south, east, west,
                    hexTransparence);

            kml += KMLUtils.getKmlEnd();
            return kml;
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Uses the map's current numeric coordinate system as srs. The lock is held across the nested
     * call, which reads the bounds under it.
     */
    public String getBounds(String mapInstanceKey, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getBounds: " + mapInstanceKey);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            return getBounds(mapInstanceKey, CoordSysXMLCreator.constructSrsName(mapJ.getNumericCoordSys()), serializer);
        }
    }

    /**
     * Converts points to screen positions. xs holds the x values and xy the y values at the same
     * index, so xy needs at least xs.length entries.
     */
    public String convertNumericToScreen(String mapInstanceKey, double[] xs, double[] xy, ISerializer serializer) throws Exception {

        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        // The numeric system is set to the display system first, so the inputs are read as display
        // coordinates.
        mapWrapper.getMapJ().setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
        List<Coord> coords = new ArrayList<Coord>();
        for (int i = 0; i < xs.length; i++) {
            DoublePoint dp = new DoublePoint(xs[i], xy[i]);
            dp = mapWrapper.getMapJ().transformNumericToScreen(dp);
            Coord coord = new Coord();
            coord.dp = dp;
            coords.add(coord);

        }

        // Each screen point is wrapped in a Coord, and the list is serialized with an empty srs
        // name.
        return serializer.serialize("", (ArrayList)coords);
    }

    /**
     * Lists named views in one of two modes, chosen by the workspace property named_view.mode.
     */
    public String getNamedViews(String mapInstanceKey, ISerializer serializer) throws Exception {

        log.debug("WebServices, MapService.getNamedViews: " + mapInstanceKey);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        Workspace workspace = mapWrapper.getWorkspace();

        NamedView[] namedViews = null;
        try {
            // In "auto" mode, TableViewsParser reads the views from the table and column named by
            // named_view.tablename and named_view.fieldname, and they are kept in the order it
            // returns them.
            if (workspace.getProperty("named_view.mode") != null && "auto".equals(workspace.getProperty("named_view.mode"))) {
                String tableName = workspace.getProperty("named_view.tablename");
                String columnName = workspace.getProperty("named_view.fieldname");

                TableViewsParser tvp = new TableViewsParser(mapWrapper, tableName, columnName);
                namedViews = tvp.getNamedViews().toArray(new NamedView[0]);

            } else {
                // Otherwise the view definitions come from properties loaded by
                // GetPropertiesCommand, with reset, setWorkspace and execute run in that order
                // before getProperties.
                GetPropertiesCommand nvCmd = new GetPropertiesCommand();
                nvCmd.reset();
                nvCmd.setWorkspace(workspace);
                nvCmd.execute();
                Properties nvProperties = nvCmd.getProperties();

                // A separate MapJ copies the live map's display system, distance units and device
                // bounds, so each view's box is computed without moving the user's map.
                MapJ mapJ = new MapJ();
                mapJ.setDisplayCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                mapJ.setNumericCoordSys(mapWrapper.getMapJ().getDisplayCoordSys());
                mapJ.setDistanceUnits(mapWrapper.getMapJ().getDistanceUnits());
                mapJ.setDeviceBounds(mapWrapper.getMapJ().getDeviceBounds());
                // The display system and units are remembered so each view can be placed in
                // longitude/latitude and kilometers and then read back in display coordinates.
                CoordSys actualCoordSys = mapJ.getNumericCoordSys();
                LinearUnit actualLinearUnit = mapJ.getDistanceUnits();
                List<NamedView> nvs = new ArrayList<NamedView>();
                // Views are numbered from 1 and read until the first missing description, so a gap
                // ends the list: with views 1, 2 and 4 defined, only 1 and 2 are read.
                for (int c = 1; nvProperties.getProperty("named_view." + c + ".description") != null; c++) {
                    mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                    mapJ.setDistanceUnits(LinearUnit.kilometer);

                    String name = nvProperties.getProperty("named_view." + c + ".description");
                    // Only longitude and latitude have commas turned into dots, so "2,35" reads as
                    // 2.35. The zoom must already use a dot, or parsing throws.
                    Double zoom = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".zoom"));
                    Double lon = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".longitude").replaceAll(",", "."));
                    Double lat = Double.parseDouble(nvProperties.getProperty("named_view." + c + ".latitude").replaceAll(",", "."));

                    DoublePoint dp = new DoublePoint(lon, lat);
                    // The zoom is taken in kilometers and the center in datumless
                    // longitude/latitude, as set at the top of the loop.
                    mapJ.setZoomAndCenter(zoom, dp);
                    // Switching back before reading the bounds gives the stored box in the display
                    // system; the next iteration switches to longitude/latitude again.
                    mapJ.setNumericCoordSys(actualCoordSys);
                    mapJ.setDistanceUnits((actualLinearUnit));
                    NamedView nv = new NamedView();
                    nv.setName(name);
                    nv.setXmax(mapJ.getBounds().xmax);
                    nv.setXmin(mapJ.getBounds().xmin);
                    nv.setYmax(mapJ.getBounds().ymax);
                    nv.setYmin(mapJ.getBounds().ymin);
                    nvs.add(nv);

                }
                // Views from the properties are sorted with NamedViewsSortByName; views from auto
                // mode are not sorted here.
                Collections.sort(nvs, new NamedViewsSortByName());
                namedViews = nvs.toArray(new NamedView[0]);
            }
            return  serializer.serialize(namedViews);
        } catch(Exception e){
            log.error("", e);
            throw e;
        }
    }

    /**
     * Sets the map's pixel size as a rectangle from (0, 0) to (mapWidth, mapHeight); for example,
     * 800 and 600 give (0, 0) to (800, 600). No "zoom" event is fired.
     */
    public void setDeviceBounds(String mapInstanceKey,
                                int mapWidth, int mapHeight) throws Exception {
        log.debug("WebServices, MapService.setDeviceBounds: " +
                mapInstanceKey + ", " +
                mapWidth + ", " +
                mapHeight);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapj = mapWrapper.getMapJ();
            mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
        } catch (Exception e) {
            log.error("Unable set device bounds", e);
            throw e;
        }
    }

    /**
     * Reads the given corners in the map's current numeric coordinate system.
     */
    public void setBounds(String mapInstanceKey,
                          double xmin, double ymin, double xmax, double ymax) throws Exception {
        log.debug("WebServices, MapService.setBounds: " +
                mapInstanceKey + ", " +
                xmin + ", " + ymin + ", " +
                xmax + ", " + ymax);

        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            setBounds(mapInstanceKey, xmin, ymin, xmax, ymax,
                    CoordSysXMLCreator.constructSrsName(mapJ.getNumericCoordSys()));
        }
    }    public void setBounds(String mapInstanceKey,
                          double xmin, double ymin, double xmax, double ymax, String srsName) throws Exception {
        // Sets the view to the given corners read in srsName and fires a "zoom" event with the
        // state before and after. The numeric system is then restored, so srsName affects only
        // this call.
        log.debug("WebServices, MapService.setBounds: " +
                mapInstanceKey + ", " +
                xmin + ", " + ymin + ", " +
                xmax + ", " + ymax + ", " + srsName);
        // The srs name is turned into a CoordSys before the map is looked up or locked.
        CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();
                CoordSys backup = mapJ.getNumericCoordSys();
                try {
                    // The before and after snapshots come from getState, which measures in the
                    // display system and units, so both halves of the event are comparable
                    // whatever srsName was.
                    Object []oldState = getState(mapInstanceKey);
                    mapJ.setNumericCoordSys(coordSys);
                    DoubleRect rect = new DoubleRect(xmax, ymax, xmin, ymin);
                    mapWrapper.getMapJ().setBounds(rect);
                    Object[] newState = getState(mapInstanceKey);
                    mapWrapper.
                            firePropertyChange("zoom", oldState, newState);

                } finally {
                    mapJ.setNumericCoordSys(backup);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Renders at the size stored on the wrapper, with the mime type chosen by the width/height
     * overload.
     */
    public byte[] getImage(String mapInstanceKey) throws Exception {
        log.debug("WebServices, MapService.getImage: " +
                mapInstanceKey);

        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        return getImage(mapInstanceKey, mapWrapper.getMapWidth(),
                mapWrapper.getMapHeight());

    }

    /**
     * Renders in the given mime type at the size stored on the wrapper.
     */
    public byte[] getImage(String mapInstanceKey, String mimeType) throws Exception {
        log.debug("WebServices, MapService.getImage: " +
                mapInstanceKey + ", " + mimeType);

        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        return getImage(mapInstanceKey, mimeType, mapWrapper.getMapWidth(),
                mapWrapper.getMapHeight());

    }

    public byte[] getImage(String mapInstanceKey,
                           int mapWidth, int mapHeight) throws Exception {
        log.debug("WebServices, MapService.getImage: " +
                mapInstanceKey + ", " +
                mapWidth + ", " +
                mapHeight);
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        // The workspace's output.image.mime.type is used first; only when it is missing does the
        // raster.format setting from Tools apply.
        String mimeType = mapWrapper.getWorkspace().getProperty("output.image.mime.type");
        if (mimeType == null) {
            mimeType = Tools.getString("raster.format");
        }

        return getImage(mapInstanceKey, mimeType, mapWidth, mapHeight);
    }

    /**
     * Renders the map to encoded bytes at the given pixel size in the given mime type.
     */
    public byte[] getImage(String mapInstanceKey, String mimeType,
                           int mapWidth, int mapHeight) throws Exception {
        log.debug("WebServices, MapService.getImage: " +
                mapInstanceKey + ", " +
                mapWidth + ", " +
                mapHeight);
        byte[] data = null;
        ByteArrayOutputStream bas = null;
        Graphics2D graphics = null;
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapj = mapWrapper.getMapJ();

            boolean baseActive =  BaseLayerFactory.getActiveBaseLayer(mapWrapper.getWorkspace()) != null;
            // The background transparency property is written only when absent, so the value
            // chosen on the first render stays even if the active base layer changes later.
            if (mapWrapper.getWorkspace().getProperty(PROPERTY_TRANSPARENT_TAG) == null) {
                if (baseActive) {
                    mapWrapper.getWorkspace().setProperty(PROPERTY_TRANSPARENT_TAG, "0");
                } else {
                    mapWrapper.getWorkspace().setProperty(PROPERTY_TRANSPARENT_TAG, "1");
                }
            }

            // Device bounds are set and the render runs under the wrapper lock, so no other locked
            // call changes the map between sizing and rendering. The new size remains as the map's
            // device bounds afterwards.
            synchronized (mapWrapper) {
                mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));

                DefaultRenderMapCommand drmc = new DefaultRenderMapCommand(mapInstanceKey, mapWrapper, mimeType, null, null);
                // DefaultRenderMapCommand does the rendering, and its image bytes are what this
                // method returns.
                drmc.execute();
                data = drmc.getImageStream();
            }
        } catch (Exception e) {
            log.error("Unable to get image", e);
            throw e;
        } finally {
            try {
                if (bas != null)
                    bas.close();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            if (graphics != null) {
                graphics.dispose();
            }
        }
        return data;
    }

    /**
     * Renders with the active zoom ranges scaled by zoomFactor. Layer, label and theme zoom ranges
     * are multiplied before rendering and divided back afterwards. For example, with zoomFactor 2
     * a layer shown between 0 and 10 is shown between 0 and 20 in this image. Every MapJ layer
     * must be a FeatureLayer.
     */
    public byte[] getImage(String mapInstanceKey, String mimeType,
                           int mapWidth, int mapHeight, double zoomFactor) throws Exception {
        log.debug("WebServices, MapService.getImage: " +
                mapInstanceKey + ", " +
                mapWidth + ", " +
                mapHeight + ", " +
                zoomFactor);

        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        try {

            // The lock covers scaling, rendering and restoring, and the nested getImage re-enters
            // the same monitor, so no other locked call on this map sees the scaled ranges.
            synchronized (mapWrapper) {
                MapJ mapj = mapWrapper.getMapJ();

                for (int i = 0; i < mapj.getLayers().size(); i++) {
                    FeatureLayer layer = (FeatureLayer)mapj.getLayers().get(i);

                    // Only ranges that are switched on are scaled. The restore loop below applies
                    // the same checks, so both loops touch the same ranges.
                    if (layer.isZoomLayer()) {
                        layer.setMaxZoom(new Distance(layer.getMaxZoom().getScalarValue() * zoomFactor, layer.getMaxZoom().getLinearUnit()));
                        layer.setMinZoom(new Distance(layer.getMinZoom().getScalarValue() * zoomFactor, layer.getMinZoom().getLinearUnit()));

                    }

                    BaseLabelProperties labelProperties = layer.getLabelProperties();
                    if (labelProperties.isZoom()) {
                        labelProperties.setZoomMax(labelProperties.getZoomMax() * zoomFactor);
                        labelProperties.setZoomMin(labelProperties.getZoomMin() * zoomFactor);
                    }
                    for (int j = 0; j < layer.getThemeList().size(); j++) {
                        Theme theme = (Theme)layer.getThemeList().elementAt(j);
                        if (theme.isZoom()) {
                            theme.setZoomMax(new Distance(theme.getZoomMax().getScalarValue() * zoomFactor, theme.getZoomMax().getLinearUnit()));
                            theme.setZoomMin(new Distance(theme.getZoomMin().getScalarValue() * zoomFactor, theme.getZoomMin().getLinearUnit()));
                        }
                    }
                }
                try {
                    return getImage(mapInstanceKey, mimeType, mapWidth, mapHeight);
                } finally {
                    for (int i = 0; i < mapj.getLayers().size(); i++) {
                        FeatureLayer layer = (FeatureLayer)mapj.getLayers().get(i);

                        if (layer.isZoomLayer()) {
                            layer.setMaxZoom(new Distance(layer.getMaxZoom().getScalarValue() / zoomFactor, layer.getMaxZoom().getLinearUnit()));
                            layer.setMinZoom(new Distance(layer.getMinZoom().getScalarValue() / zoomFactor, layer.getMinZoom().getLinearUnit()));
        
                        }

                        BaseLabelProperties labelProperties = layer.getLabelProperties();
                        if (labelProperties.isZoom()) {
                            labelProperties.setZoomMax(labelProperties.getZoomMax() / zoomFactor);
                            labelProperties.setZoomMin(labelProperties.getZoomMin() / zoomFactor);
                        }
                        for (int j = 0; j < layer.getThemeList().size(); j++) {
                            Theme theme = (Theme)layer.getThemeList().elementAt(j);
                            if (theme.isZoom()) {
                                theme.setZoomMax(new Distance(theme.getZoomMax().getScalarValue() / zoomFactor, theme.getZoomMax().getLinearUnit()));
                                theme.setZoomMin(new Distance(theme.getZoomMin().getScalarValue() / zoomFactor, theme.getZoomMin().getLinearUnit()));
                            }
                        }
                    }
                }

            }
        } catch (Exception e) {
            log.error("Unable to get image", e);
            throw e;
        }
    }

    /**
     * Defaults to the display coordinate system, whereas getBounds without srs defaults to the
     * numeric one.
     */
    public String getCenter(String mapInstanceKey, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getCenter: " + mapInstanceKey);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            return getCenter(mapInstanceKey, CoordSysXMLCreator.constructSrsName(mapJ.getDisplayCoordSys()), serializer);
        }
    }

    /**
     * Reads the center in srsName by switching the numeric system for the call. The distance units
     * are serialized with the point, and the numeric system is restored in finally.
     */
    public String getCenter(String mapInstanceKey, String srsName, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getCenter: " + mapInstanceKey + ", " + srsName);

        try {
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();
                CoordSys backup = mapJ.getNumericCoordSys();
                try {
                    mapJ.setNumericCoordSys(coordSys);
                    DoublePoint center = mapJ.getCenter();
                    return serializer.serialize(mapJ.getDistanceUnits(), center);
                } finally {
                    mapJ.setNumericCoordSys(backup);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Reads the given center in the display coordinate system.
     */
    public void setCenter(String mapInstanceKey,
                          double centerX, double centerY) throws Exception {
        log.debug("WebServices, MapService.setCenter: " +
                mapInstanceKey + ", " +
                centerX + ", " + centerY);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            setCenter(mapInstanceKey, centerX, centerY,
                    CoordSysXMLCreator.constructSrsName(mapJ.getDisplayCoordSys()));
        }
    }    public void setCenter(String mapInstanceKey,
                          double centerX, double centerY, String srsName) throws Exception {
        // Moves the center to a point read in srsName and fires a "zoom" event with the before and
        // after snapshots; only the numeric system is restored afterwards.
        log.debug("WebServices, MapService.setCenter: " +
                mapInstanceKey + ", " +
                centerX + ", " + centerY + ", " +
                srsName);

        try {
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();
                CoordSys backup = mapJ.getNumericCoordSys();
                try {
                    Object []oldState = getState(mapInstanceKey);
                    // Distance units are set to the geoset's display distance unit, the same unit
                    // the zoom methods reset to.
                    LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
                    mapJ.setDistanceUnits(distanceUnit);

                    mapJ.setNumericCoordSys(coordSys);
                    DoublePoint point = new DoublePoint(centerX, centerY);
                    mapWrapper.getMapJ().setCenter(point);
                    Object[] newState = getState(mapInstanceKey);
                    mapWrapper.
                            firePropertyChange("zoom", oldState, newState);

                } finally {
                    mapJ.setNumericCoordSys(backup);
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Reports the zoom in the geoset's display distance unit.
     */
    public Object getZoom(String mapInstanceKey, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getZoom: " + mapInstanceKey);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            mapWrapper.getMapJ();
            return getZoom(mapInstanceKey, mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit(), serializer);
        }
    }

    /**
     * The zoom is read after switching the distance units to unit, so the value is in that unit.
     * finally resets the units to the geoset's display unit rather than to what they were before.
     */
    public Object getZoom(String mapInstanceKey, String unit, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getZoom: " + mapInstanceKey + ", " + unit);
        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();
                try {
                    LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                    mapJ.setDistanceUnits(distanceUnit);
                    return serializer.serializeZoom(mapJ.getZoom(), distanceUnit);
                } finally {
                    mapJ.setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()));
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Takes the zoom in the geoset's display distance unit.
     */
    public void setZoom(String mapInstanceKey,
                        double zoom) throws Exception {
        log.debug("WebServices, MapService.setZoom: " + mapInstanceKey + ", " + zoom);
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        synchronized (mapWrapper) {
            mapWrapper.getMapJ();
            setZoom(mapInstanceKey, zoom, mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
        }
    }

    /**
     * Takes the center in the display coordinate system and the zoom in the geoset's display
     * distance unit.
     */
    public void setZoomAndCenter(String mapInstanceKey, double zoom,
                                 double centerX, double centerY) throws Exception {
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            setZoomAndCenter(mapInstanceKey, zoom, centerX, centerY,
                    CoordSysXMLCreator.constructSrsName(mapJ.getDisplayCoordSys()),
                    mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
        }
    }    public void setZoomAndCenter(String mapInstanceKey, double zoom,
                                 double centerX, double centerY, String srsName) throws Exception {
        // Takes the center in srsName and the zoom in the geoset's display distance unit.
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);

        synchronized (mapWrapper) {
            mapWrapper.getMapJ();
            setZoomAndCenter(mapInstanceKey, zoom, centerX, centerY,
                    srsName,
                    mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit());
        }
    }



    /**
     * Sets the zoom in unit and the center in one step, then fires two "zoom" events.
     */
    public void setZoomAndCenter(String mapInstanceKey, double zoom,
                                 double centerX, double centerY, String srsName,
                                 String unit) throws Exception {
        log.debug("WebServices, MapService.setZoomAndCenter: " + mapInstanceKey + ", " +
                zoom + ", " + centerX + ", " + centerY + ", " + srsName + ", " + unit);
         try {
            CoordSys coordSys = CoordSysFactory.createCoordSys(srsName);
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            // A zoom of zero or less becomes 1.0, so 0 or -3 is set as 1.0.
            if (zoom <= 0) {
                zoom = 1.0;
            }
            synchronized (mapWrapper) {
                MapJ mapJ = mapWrapper.getMapJ();

                try {
                    LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                    mapJ.setDistanceUnits(distanceUnit);
                    // srsName is used only when the geoset's display XY unit is "m" in any letter
                    // case. Otherwise the center is read as datumless longitude/latitude and
                    // srsName is ignored.
                    if (mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m")) {
                        mapJ.setNumericCoordSys(coordSys);
                    } else {
                        mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                    }

                    // Send numeric zoom
                    Object[] oldState = getState(mapInstanceKey);
                    // The raw zoom, center and bounds are captured in this call's system and unit
                    // for the second event.
                    Double oldZoom = new Double(mapJ.getZoom());
                    DoublePoint oldCenter = mapJ.getCenter();
                    DoubleRect oldBounds = mapJ.getBounds();

                    DoublePoint point = new DoublePoint(centerX, centerY);
                    mapJ.setZoomAndCenter(zoom, point);

                    // Send the equivalent zoom
                    Object[] newState = getState(mapInstanceKey);
                    // The first event carries getState snapshots in display terms; the second
                    // carries the raw values in the system and unit used for this call.
                    mapWrapper.firePropertyChange("zoom", oldState, newState);

                    Double newZoom = new Double(mapJ.getZoom());
                    DoublePoint newCenter = mapJ.getCenter();
                    DoubleRect newBounds = mapJ.getBounds();

                    mapWrapper.firePropertyChange("zoom",
                            new Object[]{oldZoom, oldCenter, oldBounds},
                            new Object[]{newZoom, newCenter, newBounds});
                } finally {
                    // finally applies the same system rule as above rather than the previous
                    // setting. After this call the numeric system is srsName or datumless
                    // longitude/latitude, and the units are the geoset's display unit.
                    if (mapWrapper.getWorkspace().getGeoset().getDisplayXYUnit().equalsIgnoreCase("m")) {
                        mapJ.setNumericCoordSys(coordSys);
                    } else {
                        mapJ.setNumericCoordSys(CoordSys.longLatDatumless);
                    }

                    mapJ.setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()));
                }
            }
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

           /**
            * Sets the zoom in the given unit and fires a "zoom" event with the before and after
            * snapshots. Unlike setZoomAndCenter, a zoom of zero or less is passed on unchanged.
            * The units are reset to the geoset's display unit in finally.
            */
           public void setZoom(String mapInstanceKey, double zoom, String unit) throws Exception
            {
         log.debug("WebServices, MapService.setZoom: " + mapInstanceKey + ", " + zoom + ", " + unit);

                try
                {
                    MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
                    synchronized (mapWrapper) {
                      MapJ mapJ = mapWrapper.getMapJ();
                        try
                        {
                            Object [] oldState = getState(mapInstanceKey);
                            LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                            mapJ.setDistanceUnits(distanceUnit);
                            mapWrapper.getMapJ().setZoom(zoom);
                            Object [] newState = getState(mapInstanceKey);
                            mapWrapper.
                                  firePropertyChange("zoom", oldState, newState);
                        }
                        finally {
                          mapJ.setDistanceUnits(UnitFactory.createLinearUnit(mapWrapper.getWorkspace().getGeoset().getDisplayDistanceUnit()));
                        }
                    }
                }
                catch(Exception e)
                {
                   log.error("", e);
                   throw e;
                }
            }

    /**
     * Builds the map description through a fixed sequence of serializer calls. startMapInfo takes
     * the units, zoom, current bounds, workspace key and both system names; then comes one block
     * per geoset layer, then endMapInfo. The returned text is result.toString().
     */
    public String getMapInfo(String mapInstanceKey, ISerializer serializer) throws Exception {
        log.debug("WebServices, MapService.getMapInfo: " + mapInstanceKey);

        try {
            MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            MapJ mapJ = mapWrapper.getMapJ();
            Geoset geoset = mapWrapper.getWorkspace().getGeoset();
            // Bounds and zoom are read as they stand, without switching systems or units.
            DoubleRect bounds = mapJ.getBounds();
            CoordSys displayCoordSys = mapJ.getDisplayCoordSys();
            CoordSys numericCoordSys = mapJ.getNumericCoordSys();

            String srsName = CoordSysXMLCreator.constructSrsName(displayCoordSys);

            Object result = serializer.startMapInfo(mapJ.getDistanceUnits().getAbbreviation(),
                    mapJ.getZoom(), srsName, bounds.xmin, bounds.ymin,
                    bounds.xmax, bounds.ymax, mapWrapper.getWorkspace().getKey(),
                    CoordSysXMLCreator.constructSrsName(numericCoordSys),
                    CoordSysXMLCreator.constructSrsName(displayCoordSys),
                    geoset.size());

            // For each layer the order is: layer info, optional alias, properties, optional zoom
            // range, endZoomInfo, then the selectable, label and theme parts when the layer type
            // has them, and finally endLayerInfo. endZoomInfo is called even when no range was
            // appended.
            for (int i = 0; i < geoset.size(); ++i) {
                LayerInterface li = geoset.layerAt(i);
                // A theme layer without a ToolConfig alias falls back to the workspace property
                // com.obbelio.map.tools.display.<id>.Attribute_ThemeLayer, e.g.
                // com.obbelio.map.tools.display.12.Attribute_ThemeLayer for layer 12.
                String alias = ToolConfig.getAlias(li.getLayerID(), mapWrapper.getWorkspace());
                if (li instanceof ThemeLayer && alias == null) {
                    alias = mapWrapper.getWorkspace().getProperty("com.obbelio.map.tools.display." + li.getLayerID() + ".Attribute_ThemeLayer");
                }
                serializer.appendLayerInfo(result, li.getLayerID(), li.getName(), li instanceof ThemeLayer);
                if(alias != null) {
                	serializer.appendLayerAlias(result, alias);
                }
                serializer.appendLayerProperties(result, li.isVisible(),
                        li.isEditable(),
                        li.isZoomLayer());

                if (li.isZoomLayer()) {
                    serializer.appendZoomInfo(result,
                            li.getZoomRange().getUnit(),
                            li.getZoomRange().getMin(),
                            li.getZoomRange().getMax());

                }
                serializer.endZoomInfo(result);

                if (li instanceof TableLayer) {
                    serializer.appendSelectableInfo(result,
                            ((TableLayer)li).isSelectable());
                }
                if (li instanceof Labelable) {
                    Label label = ((Labelable)li).getLabel();
                    // Labelable layers without a label add no label part. The flag passed third is
                    // true only when the label has an active zoom range, which is the same test
                    // that appends the range.
                    if (label != null) {
                        serializer.appendLabelableInfo(result, label.getVisibility(), label.getAuto(),
                                (label.getZoomRange() != null && label.getZoomRange().isActive()));
                        if (label.getZoomRange() != null && label.getZoomRange().isActive()) {
                            serializer.appendZoomInfo(result,
                                    label.getZoomRange().getUnit(),
                                    label.getZoomRange().getMin(),
                                    label.getZoomRange().getMax());

                        }
                        serializer.endLabelableInfo(result);
                    }

                }

                if (li instanceof ThemeLayer) {
                    ThemeLayer themeLayer = (ThemeLayer)li;
                    // Theme layers report their type name and the ID of their parent layer in the
                    // geoset.
                    serializer.appendThemeLayerInfo(result, getThemeTypeName(themeLayer), geoset.getParentLayerID(li));
                }
                serializer.endLayerInfo(result);
            }
            serializer.endMapInfo(result);
            return result.toString();
        } catch(Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Maps a theme layer to a short type name by the first subclass it matches; other theme types
     * give "undefined".
     */
    private String getThemeTypeName(ThemeLayer theme) {

        String themeTypeName = "undefined";
        if (theme instanceof IndividualValue) {
            themeTypeName = "individual";
        } else if (theme instanceof RangedTheme) {
            themeTypeName = "ranged";
        } else if (theme instanceof GradSymbol) {
            themeTypeName = "grad";
        } else if (theme instanceof BarChartTheme) {
            themeTypeName = "bar";
        } else if (theme instanceof PieChartTheme) {
            themeTypeName = "pie";
        }

        return themeTypeName;
    }

    /**
     * Snapshots {zoom, center, bounds} in the display coordinate system and the geoset's display
     * distance unit, so event pairs compare like with like whatever system or unit the caller
     * switched to. The previous system and units are restored in finally. The synchronized block
     * re-enters for callers that already hold the wrapper lock.
     */
    private Object[] getState(String mapInstanceKey) throws Exception {
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            MapJ mapJ = mapWrapper.getMapJ();
            CoordSys backupCoordSys = mapJ.getNumericCoordSys();
            LinearUnit backupLinearUnit = mapJ.getDistanceUnits();
            try {
                LinearUnit distanceUnit = UnitFactory.createLinearUnit(mapWrapper.getWorkspace().
                        getGeoset().getDisplayDistanceUnit());
                mapJ.setDistanceUnits(distanceUnit);
                              
                mapJ.setNumericCoordSys(mapJ.getDisplayCoordSys());
                
                DoublePoint center = mapJ.getCenter();
                DoubleRect bounds = mapJ.getBounds();
                Double zoom = new Double(mapJ.getZoom());

                return new Object[]{zoom, center, bounds};
            } finally {
                mapJ.setNumericCoordSys(backupCoordSys);
                mapJ.setDistanceUnits(backupLinearUnit);
            }

        }
    }

    /**
     * Delegates to SignatureRenderer for the wrapper's signature image, without taking the wrapper
     * lock.
     */
    public BufferedImage getSignature(String mapInstanceKey) throws Exception {
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
            SignatureRenderer sign = new SignatureRenderer();
            return sign.getSignature(mapWrapper);
    }




    /**
     * Measures between the first two selected features of the current selection layer. It returns
     * the spherical distance between their closest points and the spherical distance between their
     * centroids, both converted into unit and formatted for locale. When no such layer exists, or
     * the feature set holds a single feature, both values stay 0.
     */
    public String getSelectionDistance(String mapInstanceKey, String unit, String type, Locale locale, ISerializer serializer) throws Exception {
        final MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        synchronized (mapWrapper) {
            JSONObject jsonObj = new JSONObject();
            FeatureLayer fLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);
            if (fLayer == null) {
                jsonObj.put("error", true);
            }

            double minDistance = 0;
            double centroid = 0;

            if (fLayer != null) {
                FeatureSet featureSet = null;
                try {
                    MapJ mapj = mapWrapper.getMapJ();
                    // Coordinates and distances below are read with this numeric system and in
                    // meters.
                    mapj.setNumericCoordSys(GoogleUtils.GOOGLE_COORDSYS);
                    mapj.setDistanceUnits(LinearUnit.meter);

                    featureSet = getSelectionFeatureSet(fLayer, QueryParams.GEOM_ONLY_PARAMS);

                    Geometry geom1 = featureSet.getNextFeature().getGeometry();
                    // JTS geometries are built so that DistanceOp can find the closest points
                    // between the two shapes.
                    com.vividsolutions.jts.geom.Geometry geom1JTS = MapInfo2JTSConverter.convertToJTSGeometry(geom1);
                    Feature feature2 = featureSet.getNextFeature();
                    if (feature2 != null) {
                        Geometry geom2 = feature2.getGeometry();
                        com.vividsolutions.jts.geom.Geometry geom2JTS = MapInfo2JTSConverter.convertToJTSGeometry(geom2);
                        LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                        // closestPoints returns one point on each geometry: the first on geom1JTS
                        // and the second on geom2JTS.
                        Coordinate[] coords = new DistanceOp(geom1JTS, geom2JTS).closestPoints();
                        // The spherical distance in meters is converted into the requested unit;
                        // for example, 1500 meters becomes 1.5 when unit is kilometers.
                        minDistance =  distanceUnit.convert(
                                mapj.sphericalDistance(
                                        new DoublePoint(coords[0].x, coords[0].y),
                                        new DoublePoint(coords[1].x, coords[1].y)),
                                LinearUnit.meter); // measured from google coordinates

                        // The centroid figure uses the same spherical measure, taken between the
                        // JTS centroids of both shapes.
                        centroid =  distanceUnit.convert(mapj.sphericalDistance(new DoublePoint(geom1JTS.getCentroid().getX(), geom1JTS.getCentroid().getY()),
                                                                                new DoublePoint(geom2JTS.getCentroid().getX(), geom2JTS.getCentroid().getY())),
                                LinearUnit.meter);
                    }
                } finally {
                    // The feature set is disposed even when measuring throws.
                    if (featureSet != null) {
                        featureSet.dispose();
                    }
                }
            }

            try {
                // Both figures are formatted by StringUtil.convertNumber with the locale before
                // being serialized together with type.
                return serializer.serialize(StringUtil.convertNumber(minDistance, locale, 6,0),
                        StringUtil.convertNumber(centroid, locale, 6,0),
                        type);
            } catch(Exception e) {
                log.error("", e);
                throw e;
            }
        }
    }


    private FeatureSet getSelectionFeatureSet(FeatureLayer parentLayer, QueryParams qp) throws Exception {
        // Returns a feature set of the current selection of the given parent layer,
        // or null when nothing is selected.
        Selection selection = getSelection(parentLayer);
        // Callers get null both for an empty selection and for a selection without primary keys.
        if (selection.size() == 0)
            return null;
        PrimaryKey[] keys = selection.getPrimaryKeys();
        if (keys.length == 0)
            return null;

        TableInfo tableInfo = parentLayer.getTableInfo();

        // Builds one equality condition per primary-key column, in the table's key order.
        ArrayList attNames = new ArrayList();
        ArrayList attOperators = new ArrayList();
        int[] keysIndex = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keysIndex.length; i++) {
            attNames.add(tableInfo.getColumnName(keysIndex[i]));
            attOperators.add(AttOperator.eq);
        }
        List attTuples = new ArrayList();
        // Each tuple holds every attribute of its primary key, matching the key columns in
        // attNames.
        for (int i = 0; i < keys.length; i++) {
            // For example, with a single key column, selected keys 3 and 9 give the tuples (3) and
            // (9).
            AttTuple tuple = new AttTuple();
            Iterator<Attribute> it = keys[i].getAttributeIterator();
            while (it.hasNext()) {
                tuple.add(it.next());
            }
            attTuples.add(tuple);
        }

        // No attribute columns are named here; qp decides what the features carry, such as
        // geometry only.
        return parentLayer.searchByAttributes(Arrays.asList(new String [0]), attNames, attOperators, attTuples, qp);
    }


    /**
     * Returns the selection of the last SelectionTheme in the layer's theme list, or null when the
     * list has none.
     */
    private Selection getSelection(FeatureLayer parentLayer) throws Exception {
        ThemeList themeList = parentLayer.getThemeList();
        Selection selection = null;
        for (int j = 0; j < themeList.size(); j++) {
            Theme t = themeList.elementAt(j);
            if (t instanceof com.zalberio.theme.SelectionTheme) {
                selection = ((com.zalberio.theme.SelectionTheme)t).getSelection();
            }
        }

        return selection;
    }


    /**
     * Fetches the features behind a workspace selection theme, with every column of its source
     * layer. The source is the MapJ layer keyed by the theme's parent ID. Each selected key
     * becomes an equality tuple over the primary-key columns, searched with QUERY_PARAMS.
     */
    public static FeatureSet getFeatureSet(SelectionTheme selection, MapJ mapj)
            throws Exception {

        List attNames = new ArrayList();
        List attOperators = new ArrayList();

        // The keys come from the library selection wrapped by the workspace theme, not from a
        // query.
        PrimaryKey[] pks = ((com.zalberio.theme.SelectionTheme) selection.getTheme()).getSelection().getPrimaryKeys();

        FeatureLayer sourceLayer = (FeatureLayer)
                mapj.getLayers().get(selection.getParent().getLayerID() +  "");

        // get Fields and search it
        int[] primaryKeyInfo = sourceLayer.getTableInfo().getPrimaryKeyInfo();

        TableInfo info = sourceLayer.getTableInfo();
        // Column names are taken in table order, so every attribute of the matched features is
        // returned.
        String[] columnNames = new String[info.getColumnCount()];
        for(int i=  0; i< info.getColumnCount(); i++){
            columnNames[i] = info.getColumnName(i);
        }

        List columns = Arrays.asList(columnNames);
        // Key columns are matched by equality, one condition per key column, in the same order as
        // each key's attributes.
        for (int index: primaryKeyInfo) {
            attNames.add(sourceLayer.getTableInfo().getColumnName(index));
            attOperators.add(AttOperator.eq);
        }

        List attTuples = new ArrayList();
        for (PrimaryKey ps: pks) {
            Iterator<Attribute> it = ps.getAttributeIterator();
            AttTuple tuple = new AttTuple();
            while (it.hasNext()) {
                Attribute attr = it.next();
                tuple.add(attr);
            }
            attTuples.add(tuple);
        }

        return sourceLayer.searchByAttributes(columns, attNames, attOperators, attTuples, QUERY_PARAMS);
    }




}
