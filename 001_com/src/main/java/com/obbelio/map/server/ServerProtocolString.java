/*
 * Holds the shared parameter names and values of the map server's request protocol. Classes that
 * implement the interface, such as PubCommandDispatcher, use them without qualification.
 */
package com.obbelio.map.server;

public interface ServerProtocolString {

    public static final String protocol_version="1.1.0";

    public final static String sx_VERSION = "version";
    public final static String sx_REQUEST = "request";
    public final static String sx_MAP_INSTANCE_KEY = "mapInstanceKey";

    /**
     * These are the characters used to join query-string pairs.
     */
    public static final String sx_POINT = ".";
    public static final String sx_AND = "&";
    public static final String sx_EQUAL = "=";

    // tags donnees sur la map
    public static final String sx_LAYER = "layer";
    /**
     * These are the keys that describe one layer of the map.
     */
    public static final String sx_ID = "ID";
    public static final String sx_VISIBLE = "visible";
    public static final String sx_SELECTABLE = "selectable";
    public static final String sx_AUTOLABEL = "autolabel";
    /**
     * The constant keeps the spelling HEIGTH, but its value is "height".
     */
    public static final String sx_HEIGTH = "height";
    public static final String sx_WIDTH = "width";
    public static final String sx_FORMAT = "format";
    public static final String sx_MAP_DEFINITION = "mapDefinition";
    public static final String sx_OPERATION = "operation";
    public static final String sx_MOUSE_X = "mouseX";
    public static final String sx_MOUSE_Y = "mouseY";

    // paramètre du protocole
    public static final String sx_UPDATE_LAYERS = "updateLayers";
    /**
     * These values name the request being made and are matched against the request key.
     */
    public static final String sx_UPDATE_DEVICE_BOUNDS = "updateDeviceBounds";
    public static final String sx_UPDATE_MAP_STATE = "updateMapState";
    public static final String sx_GET_MAP = "getMap";
    public static final String sx_GET_LAYERS = "getLayers";
    public static final String sx_UPDATE_ZOOM = "updateZoom";
    public static final String sx_GET_FEATURE_INFO = "getFeatureInfo";

    /**
     * These operation values are upper case, unlike the lower-case request names above.
     */
    public static final String sx_ZOOM_IN_BBOX = "ZOOM_IN_BBOX";
    public static final String sx_ZOOM_OUT_BBOX = "ZOOM_OUT_BBOX";
    public static final String sx_ZOOM_IN = "ZOOM_IN";
    public static final String sx_ZOOM_OUT = "ZOOM_OUT";
    public static final String sx_PAN = "PAN";
    public static final String sx_CUSTOM = "CUSTOM";

    /**
     * These are the coordinate and extent keys used by zoom and pan requests.
     */
    public static final String sx_LONGITUDE = "longitude";
    public static final String sx_LATITUDE = "latitude";
    public static final String sx_ZOOM = "zoom";
    public static final String sx_CENTER_X = "centerX";
    public static final String sx_CENTER_Y = "centerY";
    public static final String sx_X1 = "x1";
    public static final String sx_X2 = "x2";
    public static final String sx_Y1 = "y1";
    public static final String sx_Y2 = "y2";
    public static final String sx_XMIN = "xmin";
    public static final String sx_XMAX = "xmax";
    public static final String sx_YMIN = "ymin";
    public static final String sx_YMAX = "ymax";
    public static final String sx_NAME = "name";

    //initial view
    public static final String sx_INITIALVIEW_XMIN = "xmin";
    /**
     * The initial-view keys reuse the same strings as sx_XMIN, sx_ZOOM, sx_CENTER_X and the
     * others, so either constant reads the same parameter.
     */
    public static final String sx_INITIALVIEW_XMAX = "xmax";
    public static final String sx_INITIALVIEW_YMIN = "ymin";
    public static final String sx_INITIALVIEW_YMAX = "ymax";
    public static final String sx_INITIALVIEW_ZOOM = "zoom";
    public static final String sx_INITIALVIEW_LINEAR_UNIT = "linearunit";
    public static final String sx_INITIALVIEW_PROJECTION = "projection";
    public static final String sx_INITIALVIEW_CENTER_X = "centerX";
    public static final String sx_INITIALVIEW_CENTER_Y = "centerY";
    public static final String sx_INITIALVIEW_LABEL = "label";
    public static final String sx_INITIALVIEW_SHOW_CENTER = "showcenter";
}
