/*
 * Produces plain-text output for a few map results through a single shared instance created by the
 * private constructor. Bounds and search results use their own toString, a center becomes "x,y",
 * and serializeZoom returns the zoom as a boxed Double rather than text.
 */
package com.obbelio.map.ws.io;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.tools.nv.NamedView;
import com.obbelio.map.ws.entity.Coord;
import com.obbelio.map.ws.entity.LayerStatus;
import com.obbelio.map.ws.search.SearchResult;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.List;
import java.util.Locale;

public class NativeSerializer implements ISerializer {

    // Attributes
    private static NativeSerializer instance = new NativeSerializer();
    // Contstants
    private static final String CENTER_FORMAT = "%s,%s";
    // Locale
    private Locale locale;

    // Static methods
    public static NativeSerializer get() {
        // Returns the only instance; since the constructor is private, get() is the way to obtain
        // one, and its locale is shared by every caller.
        return instance;
    }

    // Private constructor
    private NativeSerializer() {
    }

    // Public methods
    public String getContentType() {
        // Returns an empty string; unlike the JSON serializer, no media type is named.
        return new String();
    }

    public String serialize(String srsName, DoubleRect bounds) {
        // srsName is ignored; the text is whatever DoubleRect.toString produces, and a null bounds
        // throws NullPointerException.
        return bounds.toString();
    }

    public String serialize(SearchResult result) {
        // The text comes from SearchResult.toString; a null result throws NullPointerException.
        return result.toString();
    }

    public String serialize(LayerStatus[] layers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String serialize(List<LayerInterface> layers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String serialize(LinearUnit lu, DoublePoint center) {
        // The unit is ignored and each coordinate goes through %s, which prints the boxed double's
        // toString, so center (2.5, -1.0) gives "2.5,-1.0"; %s is not locale-sensitive, so the
        // stored locale does not change the decimal separator.
        return String.format(CENTER_FORMAT, center.x, center.y);
    }

    public String serialize(NamedView[] namedViews) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String serialize(String measure1, String measure2, String type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object serializeZoom(double zoom, LinearUnit lu) {
        // Autoboxes the double into a Double and ignores the unit, so callers get a number object,
        // not the JSON text JsonSerializer returns for the same call.
        return zoom;
    }

    public String serialize(String srs, DoublePoint point) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String serialize(String srs, List<Coord> coords) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String serializeGoogleView(DoublePoint center, double zoom, int zoomLevel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Object startMapInfo(String unit, double zoom, String srsName, double xmin, double ymin, double xmax, double yMax, String key, String numCoordSys, String disCoordSys, int layerCount) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendLayerInfo(Object result, int layerId, String name, boolean isThemeLayer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendLayerAlias(Object result, String alias) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendLayerProperties(Object result, boolean visibility, boolean editable, boolean isZoomLayer) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendZoomInfo(Object result, String unit, double min, double max) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void endZoomInfo(Object result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendSelectableInfo(Object result, boolean isSelectable) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendLabelableInfo(Object result, boolean isVisible, boolean auto, boolean isActive) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void endLabelableInfo(Object result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void appendThemeLayerInfo(Object result, String type, int parent) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void endLayerInfo(Object result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void endMapInfo(Object result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public Locale getLocale() {
        // Only stored and returned; no method here reads it.
        return locale;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }
}
