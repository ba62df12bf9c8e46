/*
 * Offers stateless map web-service operations: coordinate and bounds reprojection, zoom and
 * accuracy conversions, distances, areas and perimeters, and a list of selectable layers. Methods
 * that take a map instance key load the shared MapWrapper from MapStore and read or change its
 * MapJ, so their changes stay on that stored map. The other methods build a throwaway MapJ
 * configured from the request's SRS, device size, bounds and unit, then use its screen-to-numeric
 * transform and distance functions. Results leave as strings, either from an ISerializer supplied
 * by the caller or as locale-formatted numbers and small JSON objects built here.
 */
package com.obbelio.map.ws;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.TableLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.obbelio.map.util.GoogleUtils;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.ws.entity.Coord;
import com.obbelio.map.ws.io.ISerializer;
import com.obbelio.map.ws.util.WSUtil;
import com.obbelio.util.StringUtil;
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
import com.zalberio.dp.TableInfo;
import com.zalberio.dp.VectorGeometry;
import com.zalberio.dp.util.PointListImpl;
import com.zalberio.dp.util.VectorGeometryImpl;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;
import com.zalberio.mapj.Selection;
import com.zalberio.theme.SelectionTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.GeometryUtils;

import java.io.StringReader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.simple.parser.JSONParser;

public class SystemFacade {
    /**
     * Created eagerly when the class loads and returned by get(); the private constructor keeps it
     * the only instance.
     */
    private static SystemFacade instance = new SystemFacade();

    public static SystemFacade get() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(SystemFacade.class);

    private SystemFacade() {
    }

    public String convertGoogleView(String mapInstanceKey, Double x, Double y,
            Double width, ISerializer serializer) throws Exception {
        // Changes the stored map, not a copy: when x and y are given, the map's center is moved,
        // and its distance units are always set to meters.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        MapJ mapj = mapWrapper.getMapJ();

        if (x != null && y != null) {
            mapj.setCenter(new DoublePoint(x.doubleValue(), y.doubleValue()));
        }
        mapj.setDistanceUnits(LinearUnit.meter);
        // Because distance units were just set to meters, the zoom read here is the map width in
        // meters, which is what GoogleUtils.getClosestLevel compares against the requested width.
        double metricZoom = mapj.getZoom();
        int zoomLevel = GoogleUtils.getClosestLevel(metricZoom, width);
        // The point to report is the given x,y when both are present, otherwise the map's current
        // center, still in display coordinates at this point.
        DoublePoint dp = (x != null && y != null) ? new DoublePoint(x.doubleValue(), y
                .doubleValue()) : new DoublePoint(mapj.getCenter().x, mapj.getCenter().y);
        CoordSys mapCoordSys = mapj.getDisplayCoordSys();
        CoordTransform ct = new CoordTransform(mapCoordSys, CoordSysFactory
                .createCoordSys("EPSG:4326"));
        // Moves the point in place from the map's display system to EPSG:4326 latitude/longitude
        // before it is serialized with both zoom forms.
        ct.forward(dp);
        return serializer.serializeGoogleView(dp, metricZoom, zoomLevel);
    }

    public Object ConvertAccuracy(double accuracy, String unit, double x, double y,
            String srs, ISerializer serializer) throws Exception {
        try {
            // A fresh MapJ with the display and numeric systems both set to srs, so the center and
            // the resulting bounds share one coordinate space.
            MapJ mapj = new MapJ();
            MapJUtil.addWmsHack(mapj);
            mapj.setDisplayCoordSys(CoordSysFactory.createCoordSys(srs));
            mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
            mapj.setDistanceUnits(UnitFactory.createLinearUnit(unit));
            mapj.setCenter(new DoublePoint(x, y));
            // The accuracy is used as a zoom, a map width in the given unit, centered on x,y; the
            // serialized value is the x extent of the bounds that zoom produces.
            mapj.setZoom(accuracy);
            return serializer.serializeZoom(mapj.getBounds().xmax
                    - mapj.getBounds().xmin, UnitFactory.createLinearUnit(unit));
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    public String getDistance(String srs, int mapWidth, int mapHeight,
            double xmin, double ymin, double xmax, double ymax, double px1,
            double py1, double px2, double py2, String unit, Locale locale)
            throws Exception {
        MapJ mapj = new MapJ();
        MapJUtil.addWmsHack(mapj);
        mapj.setNumericCoordSys(CoordSysFactory.createCoordSys(srs));
        mapj.setDisplayCoordSys(CoordSysFactory.createCoordSys(srs));
        // Device bounds and map bounds together fix the pixel-to-map mapping used by
        // transformScreenToNumeric, so both must be set before the points are converted.
        mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
        mapj.setBounds(new DoubleRect(xmin, ymin, xmax, ymax));
        mapj.setDistanceUnits(UnitFactory.createLinearUnit(unit));

        DoublePoint p1 = mapj.transformScreenToNumeric(new DoublePoint(px1, py1));
        DoublePoint p2 = mapj.transformScreenToNumeric(new DoublePoint(px2, py2));
        // Both screen points become numeric coordinates in srs, and the spherical distance between
        // them is given in the unit set above.
        double distance = mapj.sphericalDistance(p2, p1);
        return StringUtil.convertNumber(distance, locale, new Integer(6),
                new Integer(0));
    }

    public String getDistance(String srs, int mapWidth, int mapHeight,
            double xmin, double ymin, double xmax, double ymax, String line,
            String unit, String measureType, Locale locale) throws Exception {
        MapJ mapj = new MapJ();
        MapJUtil.addWmsHack(mapj);
        mapj.setNumericCoordSys(CoordSysFactory.createCoordSys(srs));
        mapj.setDisplayCoordSys(CoordSysFactory.createCoordSys(srs));
        mapj.setDeviceBounds(new DoubleRect(0, 0, mapWidth, mapHeight));
        mapj.setBounds(new DoubleRect(xmin, ymin, xmax, ymax));
        mapj.setDistanceUnits(UnitFactory.createLinearUnit(unit));

        // Expects a JSON object whose "line" array holds points with "x" and "y" as strings in
        // screen pixels.
        JSONArray array = new JSONObject(line).getJSONArray("line");
        double segment = 0.0;
        double total = 0.0;
        // For n points, segments 0 to n-3 are summed into total and the loop stops at the last
        // pair, whose length goes into segment. Example with points A,B,C,D: total = AB + BC and
        // segment = CD.
        for (int i = 0; i < array.length(); i++) {
            DoublePoint p1 = mapj.transformScreenToNumeric(new DoublePoint(Double
                    .parseDouble(array.getJSONObject(i).getString("x")), Double
                    .parseDouble(array.getJSONObject(i).getString("y"))));
            DoublePoint p2 = mapj.transformScreenToNumeric(new DoublePoint(Double
                    .parseDouble(array.getJSONObject(i + 1).getString("x")),
                    Double.parseDouble(array.getJSONObject(i + 1)
                            .getString("y"))));
            if (i == array.length() - 2) {
                segment = mapj.sphericalDistance(p2, p1);
                break;
            }
            total += mapj.sphericalDistance(p2, p1);

        }
        // PARTIAL leaves out the last segment; any other measureType adds it. In the A,B,C,D
        // example PARTIAL gives AB + BC and other types give AB + BC + CD.
        total = (measureType.equalsIgnoreCase("PARTIAL")) ? total : total
                + segment;
        org.json.simple.JSONObject result = new org.json.simple.JSONObject();
        result.put("segment", StringUtil.convertNumber(segment, locale,
                new Integer(6), new Integer(0)));
        result.put("total", StringUtil.convertNumber(total, locale,
                new Integer(6), new Integer(0)));
        return result.toString();
    }

    public String getSelectableLayers(String mapInstanceKey, ISerializer serializer)
            throws Exception {
        // Reads the layer list from the stored map's workspace and its zoom from the same map's
        // MapJ.
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        Workspace workspace = mapWrapper.getWorkspace();
        List<LayerInterface> selectableLayers = new ArrayList<LayerInterface>();
        ToolConfig tc = new ToolConfig();
        Geoset geoset = workspace.getGeoset();
        MapJ mapJ = mapWrapper.getMapJ();

        // A layer is kept only when it is a TableLayer, visible in the workspace, shown by the
        // layers dialog tool config, and selectable, and, for zoom layers, inside its zoom range.
        for (int i = 0; i < geoset.size(); i++) {
            LayerInterface li = geoset.layerAt(i);
            if (!(li instanceof TableLayer)) {
                continue;
            }
            // First check if visible in workspace.
            if (!li.isVisible()) {
                continue;
            }
            if (!ToolConfig.isVisible(li.getLayerID(),
                    LayersDialogMapToolInfo.class, workspace)) {
                continue;
            }

            // Check if allowed to select.
            TableLayer tl = (TableLayer) li;
            if (!tl.isSelectable()) {
                continue;
            }
            if (li.isZoomLayer()) {
                // The MapJ layer is looked up by the workspace layer ID turned into a string, so
                // both sides must use the same ID as the layer name.
                FeatureLayer layer = (FeatureLayer) mapJ.getLayers().get(
                        li.getLayerID() + "");
                boolean visible = true;
                // The range check is inclusive at both ends: with min 0, max 5000 and a map zoom
                // of exactly 5000 the layer still counts.
                visible = layer.getMinZoom().getScalarValue() <= mapJ
                        .getZoom()
                        && layer.getMaxZoom().getScalarValue() >= mapJ
                                .getZoom();

                if (visible) {
                    selectableLayers.add(li);
                }
            } else {
                selectableLayers.add(li);
            }
        }
        return serializer.serialize(selectableLayers);
    }

    /**
     * Rounds a coordinate to the decimal place of one pixel's size. Example: coordMin 0, coordMax
     * 1, 500 pixels gives dx 0.002, log10 about -2.7, truncated to exponent -2, so 0.12345 becomes
     * 12 times 0.01 and prints as "0.12".
     */
    String rounbyByPixel(double coord, double coordMin, double coordMax, int pixels) {
        double dx = (coordMax - coordMin) / pixels;
        // The cast truncates toward zero, so for dx below 1 the exponent rounds up toward zero, as
        // -2.7 becomes -2, and for dx from 1 to under 10 it is 0.
        double exponent = (int) (Math.log(dx) / Math.log(10));
        // Drops the digits below 10^exponent by truncating toward zero, not by rounding.
        double cx = ((long) (coord / Math.pow(10, exponent))) * Math.pow(10, exponent);

        // new BigDecimal(double) keeps the exact binary value, so setScale with HALF_UP is what
        // removes trailing noise such as 0.1200000000000000011.
        BigDecimal bigDecimal = new BigDecimal(cx);
        if (exponent < 0) {
            bigDecimal = bigDecimal.setScale((int) -exponent, BigDecimal.ROUND_HALF_UP);
        } else {
            bigDecimal = bigDecimal.setScale(0, BigDecimal.ROUND_HALF_UP);
        }
        return bigDecimal.toString();
    }

    public String convertCoord(String srs1, String srs2, double x, double y,
            ISerializer serializer) throws Exception {
        CoordTransform ct = new CoordTransform(CoordSysFactory.createCoordSys(srs1),
                CoordSysFactory.createCoordSys(srs2));
        DoublePoint dp = new DoublePoint(x, y);
        // Transforms the point in place from srs1 to srs2; it is then serialized labeled with
        // srs2.
        ct.forward(dp);
        return serializer.serialize(srs2, dp);
    }

    public String ConvertZoomAndCenterToBounds(double x, double y, String srs1,
            double zoom, String unit, int width, int height, String srs2,
            ISerializer serializer) throws Exception {
        MapJ mapj = new MapJ();
        MapJUtil.addWmsHack(mapj);
        mapj.setDeviceBounds(new DoubleRect(0, 0, width, height));
        mapj.setDisplayCoordSys(CoordSysFactory.createCoordSys(srs1));
        mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
        mapj.setDistanceUnits(UnitFactory.createLinearUnit(unit));
        // Zoom and center are applied while srs1 is the display system, so they are read in srs1
        // and unit before the switch below.
        mapj.setZoomAndCenter(zoom, new DoublePoint(x, y));
        // Switching both systems to srs2 after the zoom is set makes getBounds report the same
        // view's extent in srs2 coordinates.
        mapj.setDisplayCoordSys(CoordSysFactory.createCoordSys(srs2));
        mapj.setNumericCoordSys(mapj.getDisplayCoordSys());
        return serializer.serialize(srs2, mapj.getBounds());
    }

    public String convertCoords(String srs1, String srs2, String coords,
            ISerializer serializer) throws Exception {
        CoordTransform ct = new CoordTransform(CoordSysFactory.createCoordSys(srs1),
                CoordSysFactory.createCoordSys(srs2));
        // Expects a JSON array of objects with numeric "x" and "y" and an optional string "extra"
        // that is copied onto the Coord.
        StringReader in = new StringReader(coords);
        JSONParser parser = new JSONParser();
        org.json.simple.JSONArray array = null;
        try {
            array = (org.json.simple.JSONArray) parser.parse(in);
        } catch (Throwable ex) {
            // Any failure while parsing, including non-JSON text, is rethrown as RemoteException;
            // the finally block closes the reader either way.
            throw new RemoteException("Error parsing json array.", ex);
        } finally {
            in.close();
        }

        List<Coord> coordsList = new ArrayList<Coord>();
        for (int i = 0; i < array.size(); i++) {
            org.json.simple.JSONObject object = (org.json.simple.JSONObject) array
                    .get(i);
            // json-simple returns numbers without a decimal part as Long, so x and y are read
            // as any Number.
            Double x = Double.valueOf(((Number) object.get("x")).doubleValue());
            Double y = Double.valueOf(((Number) object.get("y")).doubleValue());
            Coord coord = new Coord();
            coord.dp = new DoublePoint(x.doubleValue(), y.doubleValue());
            // Each point is transformed in place from srs1 to srs2 while its extra text is kept
            // unchanged.
            ct.forward(coord.dp);
            coord.setExtra((String) object.get("extra"));
            coordsList.add(coord);
        }
        return serializer.serialize(srs2, (ArrayList<Coord>) coordsList);
    }

    public String convertBounds(String srs1, String srs2, double xmin, double ymin,
            double xmax, double ymax, ISerializer serializer) throws Exception {
        CoordTransform ct = new CoordTransform(CoordSysFactory.createCoordSys(srs1),
                CoordSysFactory.createCoordSys(srs2));
        DoubleRect dr = new DoubleRect(xmin, ymin, xmax, ymax);
        // The rectangle is transformed in place from srs1 to srs2 before it is serialized with
        // srs2.
        ct.forward(dr);
        return serializer.serialize(srs2, dr);
    }

    public String decodeString(String string) {
        log.debug("WebServices, SystemService.stringEncode: " + string);
        String str = "";
        try {
            // A decode failure is logged and the method returns an empty string instead of
            // throwing.
            str = StringUtil.decode(string);
        } catch (Exception e) {
            log.error("encode failed for :" + string, e);
        }
        return str;
    }

    public String getMeasure(String mapInstanceKey, String unit, String type,
            Locale locale, ISerializer serializer) throws Exception {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        org.json.simple.JSONObject jsonObj = new org.json.simple.JSONObject();
        // Sets the numeric coordinate system of the stored map from a MapBasic definition; the
        // change stays on the shared MapJ after this call.
        mapWrapper.getMapJ().setNumericCoordSys(
                CoordSys
                        .createFromMapBasic("CoordSys Earth Projection 10, 157, \"m\", 0"));
        FeatureLayer fLayer = WSUtil.getCurrentLayerWithSelection(mapWrapper);
        if (fLayer == null) {
            // With no layer holding a selection, only an error flag is set and the method still
            // serializes zero for both values.
            jsonObj.put("error", true);
        }
        double region = 0;
        double total = 0;
        if (fLayer != null) {
            double temp = 0;
            FeatureSet featureSet = null;
            try {
                featureSet = getSelectionFeatureSet(fLayer,
                        QueryParams.GEOM_ONLY_PARAMS);
                Feature feature = featureSet.getNextFeature();
                LinearUnit distanceUnit = UnitFactory.createLinearUnit(unit);
                // For hectares and acres the area is first computed in square meters and divided
                // below: 25000 m² gives 2.5 hectares, or about 6.18 acres.
                if (unit.equalsIgnoreCase("hec") || unit.equalsIgnoreCase("ac"))
                    distanceUnit = LinearUnit.meter;
                while (feature != null) {
                    Geometry geom = feature.getGeometry();
                    temp = GeometryUtils.area(geom, distanceUnit);
                    if (unit.equalsIgnoreCase("hec"))
                        temp = temp / 10000;
                    if (unit.equalsIgnoreCase("ac"))
                        temp = temp / 4046.86;
                    // region ends up as the area of the last feature read, while total sums every
                    // selected feature.
                    region = temp;
                    total += temp;
                    feature = featureSet.getNextFeature();
                }
            } finally {
                // The feature set is disposed in finally so it is released even when computing an
                // area throws.
                if (featureSet != null)
                    featureSet.dispose();
            }
        }
        try {
            return serializer.serialize(StringUtil.convertNumber(region, locale,
                    new Integer(6), new Integer(0)), StringUtil.convertNumber(
                    total, locale, new Integer(6), new Integer(0)), type);
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    public String getTracedMeasure(String mapInstanceKey, String points,
            String unit, String type, Locale locale, ISerializer serializer)
            throws Exception {
        MapWrapper mapWrapper = MapStore.getMapWrapper(mapInstanceKey);
        // Ties the stored map's numeric system to its display system so the screen points below
        // convert into display coordinates, and this setting stays on the map.
        mapWrapper.getMapJ().setNumericCoordSys(
                mapWrapper.getMapJ().getDisplayCoordSys());
        double perimeter = 0;
        double area = 0;
        // Expects a JSON object whose "polygon" array holds screen-pixel points with "x" and "y"
        // as strings.
        JSONArray array = new JSONObject(points).getJSONArray("polygon");
        // Points are flattened into x,y pairs, so point i fills slots 2i and 2i+1 and the array
        // has twice as many slots as there are points.
        double[] dpoints = new double[array.length() * 2];
        for (int i = 0; i < array.length(); i++) {
            DoublePoint dp = mapWrapper.getMapJ().transformScreenToNumeric(
                    new DoublePoint(Double.parseDouble(array.getJSONObject(i)
                            .getString("x")), Double.parseDouble(array
                            .getJSONObject(i).getString("y"))));
            dpoints[i * 2] = dp.x;
            dpoints[i * 2 + 1] = dp.y;
        }

        VectorGeometry geometryObjPolygon = new VectorGeometryImpl(
                3, mapWrapper.getMapJ().getNumericCoordSys(),
                new PointListImpl[] { new PointListImpl(dpoints) });
        LinearUnit lu = UnitFactory.createLinearUnit(unit);
        // For hectares and acres both measures are computed in meters; only the area is then
        // converted, so the perimeter is reported in meters.
        if (unit.equalsIgnoreCase("hec") || unit.equalsIgnoreCase("ac"))
            lu = LinearUnit.meter;
        area = GeometryUtils.area(geometryObjPolygon, lu);
        perimeter = GeometryUtils.perimeter(geometryObjPolygon, lu);
        if (unit.equalsIgnoreCase("hec"))
            area = area / 10000;
        if (unit.equalsIgnoreCase("ac"))
            area = area / 4046.86;

        try {
            // The perimeter goes in the slot that getMeasure fills with the last feature's area,
            // and the area goes in the total slot.
            return serializer.serialize(StringUtil.convertNumber(perimeter,
                    locale, new Integer(6), new Integer(0)), StringUtil
                    .convertNumber(area, locale, new Integer(6),
                            new Integer(0)), type);
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }
    }

    /**
     * Returns null when the layer's selection is empty or has no primary keys; otherwise it
     * fetches the selected features with one equality search on the key columns.
     */
    private FeatureSet getSelectionFeatureSet(FeatureLayer parentLayer,
            QueryParams qp) throws Exception {
        Selection selection = getSelection(parentLayer);
        if (selection.size() == 0) {
            return null;
        }
        PrimaryKey[] keys = selection.getPrimaryKeys();
        if (keys.length == 0) {
            return null;
        }
        TableInfo tableInfo = parentLayer.getTableInfo();
        ArrayList<String> attNames = new ArrayList<String>();
        ArrayList<AttOperator> attOperators = new ArrayList<AttOperator>();
        // get the index of the primary keys from the TableInfo
        int[] keysIndex = tableInfo.getPrimaryKeyInfo();
        for (int i = 0; i < keysIndex.length; i++) {
            attNames.add(tableInfo.getColumnName(keysIndex[i]));
            attOperators.add(AttOperator.eq);
        }
        // create a tuple of the primary key attributes values
        List<AttTuple> attTuples = new ArrayList<AttTuple>();
        // One tuple for each selected feature, built from every attribute of its key.
        for (int i = 0; i < keys.length; i++) {
            AttTuple tuple = new AttTuple();
            for (int j = 0; j < keys[i].getAttributeCount(); j++) {
                tuple.add(keys[i].getAttribute(j));
            }
            attTuples.add(tuple);
        }
        // Passes an empty list of column names, so no attribute columns are asked for, and the
        // geometry comes as set by qp.
        return parentLayer.searchByAttributes(Arrays
                .asList(new String[] {}), attNames, attOperators, attTuples,
                qp);
    }

    private Selection getSelection(FeatureLayer parentLayer) throws Exception {
        // If several SelectionTheme entries exist, the last one in the list wins; with none the
        // result is null.
        ThemeList themeList = parentLayer.getThemeList();
        Selection selection = null;
        for (int j = 0; j < themeList.size(); j++) {
            Theme t = themeList.elementAt(j);
            if (t instanceof SelectionTheme) {
                selection = ((SelectionTheme) t).getSelection();
            }
        }
        return selection;
    }
}
