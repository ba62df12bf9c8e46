/*
 * Converts map data (bounds, points, coordinate lists, search results, layer lists, measures and
 * zoom and map definitions) into JSON text with json-lib builders. It also parses search
 * configurations, points and boxes back from JSON text. Most serialize methods fill a fresh
 * JSONStringer in one pass and return its text, while a few hand whole objects to json-lib's bean
 * conversion. The map definition is built over several calls: startMapInfo opens objects and an
 * array and returns the builder as an Object, the layer append and end methods write into that
 * same builder, and endMapInfo closes it, so every open must be matched by its close in order. One
 * shared instance is reached through get().
 */
package com.obbelio.map.ws.io;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.tools.nv.NamedView;
import com.obbelio.map.ws.entity.Coord;
import com.obbelio.map.ws.entity.LayerStatus;
import com.obbelio.map.ws.search.LayerConfig;
import com.obbelio.map.ws.search.SearchConfig;
import com.obbelio.map.ws.search.SearchResult;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONBuilder;
import net.sf.json.util.JSONStringer;

/**
 * Serves both as the serializer and as the parser, so the keys written by one side are the keys
 * read by the other.
 */
public class JsonSerializer implements ISerializer, IParser {

    // Attributes
    private static final JsonSerializer instance = new JsonSerializer();
    // Constants
    private static final String CONTENT_TYPE = "application/json";
    // SRSName
    private static final String JSON_BOX = "Box";
    /**
     * Keys of the Box object written by appendBounds and read back by getXMin through getSrs;
     * changing one side alone breaks parsing of bounds this class produced.
     */
    private static final String JSON_SRSNAME = "srs";
    private static final String JSON_XMIN = "xmin";
    private static final String JSON_YMIN = "ymin";
    private static final String JSON_XMAX = "xmax";
    private static final String JSON_YMAX = "ymax";
    // SearchConfig
    private static final String JSON_SEARCHCONFIG = "SearchConfig";
    /**
     * Optional top-level keys read by parseSearchConfig; maxResults is also read inside each layer
     * element.
     */
    private static final String JSON_GEOMETRY = "geometry";
    private static final String JSON_MAXRESULTS = "maxResults";
    private static final String JSON_MAXTOTALRESULTS = "maxTotalResults";
    // LayerConfig
    private static final String JSON_LAYERSCONFIG = "layers";
    /**
     * Per-layer keys inside the required "layers" array of a search configuration.
     */
    private static final String JSON_LAYERID = "layerId";
    private static final String JSON_NAME = "name";
    private static final String JSON_COLUMNSNAME = "columns";
    // SearchResult
    private static final String JSON_SEARCHRESULT = "SearchResult";
    // Point
    private static final String JSON_POINT = "Point";
    /**
     * Point keys; the LinearUnit overload writes "unit" where the other point writers write "srs",
     * and getUnit expects that form.
     */
    private static final String JSON_UNIT = "unit";
    private static final String JSON_X = "x";
    private static final String JSON_Y = "y";
    // Coord
    private static final String JSON_EXTRA = "extra";
    // Zoom
    private static final String JSON_ZOOM_OBJ = "Zoom";
    /**
     * "zoom" is the numeric key, while JSON_ZOOM_OBJ is the wrapper key used by serializeZoom.
     */
    private static final String JSON_ZOOM = "zoom";
    // Zoom Level
    private static final String JSON_ZOOM_LEVEL = "zoomLevel";
    // LayerInterface
    private static final String JSON_LAYER_INTERFACE_LAYERID = "id";
    private static final String JSON_LAYER_INTERFACE_NAME = "name";
    // MapInfo
    private static final String JSON_MAPDEF = "MapDefinition";
    /**
     * Keys of the map definition assembled by startMapInfo and the layer append methods.
     */
    private static final String JSON_WORKEY = "WorkspaceKey";
    private static final String JSON_NUMCOORDSYS = "NumericCoordSys";
    private static final String JSON_DISCOORDSYS = "DisplayCoordSys";
    private static final String JSON_MAPZOOM = "MapZoom";
    private static final String JSON_MAPBOUNDS = "MapBounds";
    private static final String JSON_LAYERILIST = "LayerInterfaceList";
    private static final String JSON_ID = "id";
    private static final String JSON_ISTHEME = "isTheme";
    private static final String JSON_ALIAS = "alias";
    private static final String JSON_VISIBILITY = "visibility";
    private static final String JSON_EDITABLE = "editable";
    private static final String JSON_SELECTABLE = "selectable";
    private static final String JSON_ZOOMCONS = "ZoomConstraints";
    private static final String JSON_ISACTIVE = "isActive";
    private static final String JSON_MIN = "min";
    private static final String JSON_MAX = "max";
    private static final String JSON_LABEL = "Label";
    private static final String JSON_AUTO = "auto";
    private static final String JSON_THEME = "ThematicInfo";
    private static final String JSON_TYPE = "type";
    private static final String JSON_PARENT = "parent";
    // Measures
    private static final String JSON_CENTROID = "centroid";
    private static final String JSON_MIN_DISTANCE = "minDistance";
    private static final String JSON_REGION = "region";
    private static final String JSON_TOTAL_SURFACE = "total";
    private static final String JSON_PERIMETER = "perimeter";
    private static final String JSON_AREA = "area";
    // Locale
    private Locale locale;

    // Singleton accessor
    public static JsonSerializer get() {
        // The instance is created eagerly and shared, so a locale set by one caller is seen by
        // all.
        return instance;
    }

    // Public implementation
    public String serialize(String srsName, DoubleRect bounds) {
        // Produces {"Box":{"srs":...,"xmin":...,"ymin":...,"xmax":...,"ymax":...}}, the shape
        // parseBounds and the box getters expect.
        JSONStringer json = new JSONStringer();

        appendBounds(json, srsName, bounds.xmin, bounds.ymin, bounds.xmax, bounds.ymax);

        return json.toString();
    }

    /**
     * Takes a JSONBuilder so it can also write mid-document; inside startMapInfo the MapBounds
     * value is itself wrapped as {"Box":{...}}.
     */
    private void appendBounds(JSONBuilder json, String srsName, double xmin, double ymin, double xmax, double ymax) {
        json.object().key(JSON_BOX).object().key(JSON_SRSNAME).value(srsName).
                key(JSON_XMIN).value(xmin).
                key(JSON_YMIN).value(ymin).
                key(JSON_XMAX).value(xmax).
                key(JSON_YMAX).value(ymax).
                endObject().endObject();
    }

    public String serialize(SearchResult result) {
        // Bean conversion takes its fields from the result's getters; the output is wrapped under
        // a single "SearchResult" key.
        JSONObject searchResult = JSONObject.fromObject(result);
        JSONObject container = new JSONObject();
        container.put(JSON_SEARCHRESULT, searchResult);
        return container.toString();
    }

    public String serialize(LayerStatus[] layers) {
        // Each element becomes an object built from its bean properties, in array order.
        JSONArray result = JSONArray.fromObject(layers);
        return result.toString();

    }

    public String serialize(NamedView[] namedViews) {
        JSONArray result = JSONArray.fromObject(namedViews);
        return result.toString();
    }

    public String serialize(List<LayerInterface> layers) {

        // Each layer becomes {"id":...,"name":...}; an empty list yields an empty JSON array.
        JSONBuilder json = new JSONStringer();

        json.array();
        for (LayerInterface layer : layers) {
            json.object().key(JSON_LAYER_INTERFACE_LAYERID).value(layer.getLayerID())
                    .key(JSON_LAYER_INTERFACE_NAME).value(layer.getName()).endObject();
        }
        json.endArray();

        return json.toString();
    }

    private void appendPoint(JSONBuilder json, String srs, DoublePoint point) {
        // The Point wrapper lets getX and getY read the values back.
        json.object().key(JSON_POINT).object().key(JSON_SRSNAME).value(srs).key(JSON_X).value(point.x).key(JSON_Y).value(point.y).endObject().endObject();
    }

    public String serialize(String srs, DoublePoint point) {
        JSONBuilder json = new JSONStringer();

        appendPoint(json, srs, point);

        return json.toString();
    }

    public String serialize(String measure1, String measure2, String type) {
        JSONBuilder json = new JSONStringer();

        // The type must be non-null because equals is called on it. "getMeasure" gives
        // {"region":m1,"total":m2}, and any type other than the three listed writes nothing into
        // the builder.
        if (type.equals("getMeasure")) {
            json.object().key(JSON_REGION).value(measure1).key(JSON_TOTAL_SURFACE).value(measure2).endObject();

        } else if (type.equals("getSelectionDistance")) {
            json.object().key(JSON_MIN_DISTANCE).value(measure1).key(JSON_CENTROID).value(measure2).endObject();

        } else if (type.equals("getTracedMeasure")) {
            json.object().key(JSON_PERIMETER).value(measure1).key(JSON_AREA).value(measure2).endObject();
        }

        return json.toString();
    }

    public String serialize(String srs, List<Coord> coords) {
        JSONBuilder json = new JSONStringer();
        Coord coord;

        // Each coordinate becomes its own Point object carrying the same srs plus the coordinate's
        // extra value.
        json.array();

        for (Iterator<Coord> it = coords.iterator(); it.hasNext();) {
            coord = it.next();
            json.object().key(JSON_POINT).object().key(JSON_SRSNAME).value(srs).
                    key(JSON_X).value(coord.dp.x).key(JSON_Y).value(coord.dp.y).key(JSON_EXTRA).value(coord.getExtra()).
                    endObject().endObject();
        }

        json.endArray();

        return json.toString();
    }

    public String serializeGoogleView(DoublePoint point, double zoom, int zoomLevel) {
        JSONBuilder json = new JSONStringer();

        // Unlike the other point writers, zoom and zoomLevel sit at the top level and the nested
        // Point holds only x and y, with no srs.
        json.object().key(JSON_ZOOM).value(zoom).key(JSON_ZOOM_LEVEL).value(zoomLevel).key(JSON_POINT).object().key(JSON_X).value(point.x).key(JSON_Y).value(point.y).endObject().endObject();

        return json.toString();
    }

    public SearchConfig parseSearchConfig(String searchConfig) throws Exception {
        // The text must parse to a JSON object; a top-level array would fail the cast.
        JSONObject jsonConfig = (JSONObject) JSONSerializer.toJSON(searchConfig);
        JSONObject jsonLayerConfig;
        LayerConfig layerConfig;
        SearchConfig config = new SearchConfig();
        LayerConfig[] layerConfigs;
        JSONArray jsonLayerConfigs;
        JSONArray columns;
        String[] columnsName;
        int i;

        // Absent optional keys leave the SearchConfig defaults untouched.
        if (jsonConfig.has(JSON_GEOMETRY)) {
            config.setGeometry(jsonConfig.getBoolean(JSON_GEOMETRY));
        }
        if (jsonConfig.has(JSON_MAXRESULTS)) {
            config.setMaxResults(jsonConfig.getInt(JSON_MAXRESULTS));
        }
        if (jsonConfig.has(JSON_MAXTOTALRESULTS)) {
            config.setMaxTotalResults(jsonConfig.getInt(JSON_MAXTOTALRESULTS));
        }
        // "layers" is required; getJSONArray throws when it is missing. An empty array yields a
        // zero-length layer list.
        jsonLayerConfigs = jsonConfig.getJSONArray(JSON_LAYERSCONFIG);
        layerConfigs = new LayerConfig[jsonLayerConfigs.size()];
        for (i = 0; i < layerConfigs.length; i++) {
            jsonLayerConfig = jsonLayerConfigs.getJSONObject(i);

            // Every element gets a fresh LayerConfig. An absent layerId, name, maxResults or
            // columns leaves that field at the LayerConfig default.
            layerConfig = layerConfigs[i] = new LayerConfig();
            if (jsonLayerConfig.has(JSON_LAYERID)) {
                layerConfig.setLayerId(jsonLayerConfig.getString(JSON_LAYERID));
            }
            if (jsonLayerConfig.has(JSON_NAME)) {
                layerConfig.setName(jsonLayerConfig.getString(JSON_NAME));
            }
            if (jsonLayerConfig.has(JSON_MAXRESULTS)) {
                layerConfig.setMaxResults(jsonLayerConfig.getInt(JSON_MAXRESULTS));
            }
            if (jsonLayerConfig.has(JSON_COLUMNSNAME)) {
                // toArray fills the presized String array with the column entries in order; a
                // non-string element cannot be stored in it.
                columns = jsonLayerConfig.getJSONArray(JSON_COLUMNSNAME);
                columnsName = new String[columns.size()];
                layerConfig.setColumnsName((String[]) jsonLayerConfig.getJSONArray(JSON_COLUMNSNAME).toArray(columnsName));
            }
        }

        // Layer configs keep the order of the JSON array.
        config.setLayers(layerConfigs);

        return config;
    }

    public String getContentType() {
        return CONTENT_TYPE;
    }

    public String serialize(LinearUnit lu, DoublePoint center) {
        // Writes {"Point":{"unit":abbr,"x":...,"y":...}}, the form read by getUnit, getX and getY.
        return new JSONStringer().object().key(JSON_POINT).object().key(JSON_UNIT).value(lu.getAbbreviation()).key(JSON_X).value(center.x).key(JSON_Y).value(center.y).endObject().endObject().toString();
    }

    // Public helper methods
    public JSONObject parsePoint(String point) {
        // Returns the raw object; the getters below navigate its Point or Box wrapper and throw if
        // a key is missing.
        return (JSONObject) JSONSerializer.toJSON(point);
    }

    public JSONObject parseBounds(String bounds) {
        return (JSONObject) JSONSerializer.toJSON(bounds);
    }

    public double getX(JSONObject point) {
        // Expects the {"Point":{...}} shape written by appendPoint or the LinearUnit overload.
        return point.getJSONObject(JSON_POINT).getDouble(JSON_X);
    }

    public double getY(JSONObject point) {
        return point.getJSONObject(JSON_POINT).getDouble(JSON_Y);
    }

    public String getUnit(JSONObject point) {
        return point.getJSONObject(JSON_POINT).getString(JSON_UNIT);
    }

    public double getXMin(JSONObject bounds) {
        // Mirrors appendBounds: reads from the nested Box object.
        return bounds.getJSONObject(JSON_BOX).getDouble(JSON_XMIN);
    }

    public double getYMin(JSONObject bounds) {
        return bounds.getJSONObject(JSON_BOX).getDouble(JSON_YMIN);
    }

    public double getXMax(JSONObject bounds) {
        return bounds.getJSONObject(JSON_BOX).getDouble(JSON_XMAX);
    }

    public double getYMax(JSONObject bounds) {
        return bounds.getJSONObject(JSON_BOX).getDouble(JSON_YMAX);
    }

    public String getSrs(JSONObject bounds) {
        return bounds.getJSONObject(JSON_BOX).getString(JSON_SRSNAME);
    }

    public Object serializeZoom(double zoom, LinearUnit lu) {
        // Produces {"Zoom":{"unit":abbr,"zoom":z}}; the result is a String returned as Object.
        JSONBuilder json = new JSONStringer().object().key(JSON_ZOOM_OBJ);
        appendZoom(json, zoom, lu.getAbbreviation());
        json.endObject();
        return json.toString();
    }

    private void appendZoom(JSONBuilder json, double zoom, String unit) {
        // Writes a complete, closed object, so it can stand as a key's value both here and in
        // startMapInfo.
        json.object().key(JSON_UNIT).value(unit).key(JSON_ZOOM).value(zoom).endObject();
    }

    public Object startMapInfo(String unit, double zoom, String srsName, double xmin, double ymin, double xmax, double ymax, String key, String numCoordSys, String disCoordSys, int layerCount) {
        // Opens the outer object and MapDefinition and leaves both open. A full sequence is
        // startMapInfo, then for each layer appendLayerInfo, optional appends, endLayerInfo, and
        // finally endMapInfo.
        JSONBuilder json = new JSONStringer().object().key(JSON_MAPDEF).object().key(JSON_WORKEY).value(key).key(JSON_NUMCOORDSYS).value(numCoordSys).key(JSON_DISCOORDSYS).value(disCoordSys).key(JSON_MAPZOOM);
        appendZoom(json, zoom, unit);
        json.key(JSON_MAPBOUNDS);
        appendBounds(json, srsName, xmin, ymin, xmax, ymax);
        // The layer array is left open so each appendLayerInfo can add one element.
        json.key(JSON_LAYERILIST).array();
        // The open builder is the handle every later map-info call casts back and writes into.
        return json;
    }

    public void appendLayerInfo(Object result, int layerId, String name, boolean isThemeLayer) {
        JSONBuilder json = (JSONBuilder) result;
        // Opens a layer object without closing it; alias, properties, selectable, label and theme
        // keys are added until endLayerInfo closes it.
        json.object().key(JSON_ID).value(layerId).key(JSON_NAME).value(name).key(JSON_ISTHEME).value(isThemeLayer);
    }

    public void appendLayerAlias(Object result, String alias) {
        JSONBuilder json = (JSONBuilder) result;
        json.key(JSON_ALIAS).value(alias);
    }

    public void appendLayerProperties(Object result, boolean visibility, boolean editable, boolean isZoomLayer) {
        JSONBuilder json = (JSONBuilder) result;
        // Leaves ZoomConstraints open; appendZoomInfo fills it and endZoomInfo must close it
        // before any further layer-level key, or that key lands inside ZoomConstraints.
        json.key(JSON_VISIBILITY).value(visibility)
                .key(JSON_EDITABLE).value(editable)
                .key(JSON_ZOOMCONS).object().key(JSON_ISACTIVE).value(isZoomLayer);
    }

    public void appendZoomInfo(Object result, String unit, double min, double max) {
        JSONBuilder json = (JSONBuilder) result;
        // Writes into whichever ZoomConstraints object is currently open, either the layer's or
        // the label's.
        json.key(JSON_UNIT).value(unit)
                .key(JSON_MIN).value(min)
                .key(JSON_MAX).value(max);
    }

    public void endZoomInfo(Object result) {
        JSONBuilder json = (JSONBuilder) result;
        // Closes only the innermost open object, the ZoomConstraints opened just before.
        json.endObject();
    }

    public void appendSelectableInfo(Object result, boolean isSelectable) {
        JSONBuilder json = (JSONBuilder) result;
        json.key(JSON_SELECTABLE).value(isSelectable);
    }

    public void appendLabelableInfo(Object result, boolean isVisible, boolean auto, boolean isActive) {
        JSONBuilder json = (JSONBuilder) result;
        // Opens Label and its inner ZoomConstraints; appendZoomInfo may fill the inner one, then
        // endLabelableInfo closes both.
        json.key(JSON_LABEL).object()
                .key(JSON_VISIBILITY).value(isVisible)
                .key(JSON_AUTO).value(auto)
                .key(JSON_ZOOMCONS).object()
                .key(JSON_ISACTIVE).value(isActive);
    }

    public void endLabelableInfo(Object result) {
        JSONBuilder json = (JSONBuilder) result;
        // Two closes match the two objects opened by appendLabelableInfo; calling endZoomInfo
        // first would leave this one close short.
        json.endObject().endObject();

    }

    public void appendThemeLayerInfo(Object result, String type, int parent) {
        JSONBuilder json = (JSONBuilder) result;
        // Self-contained: opened and closed here, so it may be called anywhere inside an open
        // layer object.
        json.key(JSON_THEME).object()
                .key(JSON_TYPE).value(type)
                .key(JSON_PARENT).value(parent)
                .endObject();

    }

    public void endLayerInfo(Object result) {
        JSONBuilder json = (JSONBuilder) result;
        // Closes the layer object opened by appendLayerInfo; it must come after all nested objects
        // of that layer are closed.
        json.endObject();

    }

    public void endMapInfo(Object result) {
        JSONBuilder json = (JSONBuilder) result;
        // Closes the layer array, MapDefinition and the outer object in the reverse order
        // startMapInfo opened them.
        json.endArray().endObject().endObject();
    }

    public Locale getLocale() {
        // The locale is only stored and returned here; no serialization in this class reads it.
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
