/*
 * Contract for turning map service results into response text of one content type: bounds, points,
 * coordinate lists, layers, named views, search results, measures and zoom values. Most methods
 * return a finished String. The map-info methods instead pass an opaque builder object:
 * startMapInfo creates it, per-layer append and end calls add to it in order, and endMapInfo
 * closes it.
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

/**
 * Interface of a serializer
 */
public interface ISerializer {
    
    public String getContentType();
    public String serialize(String srsName, DoubleRect bounds);
    public String serialize(SearchResult result);
    public String serialize(LayerStatus[] layers);
    public String serialize(List<LayerInterface> layers);
    public String serialize(LinearUnit lu, DoublePoint center);
    public String serialize(String srs, List<Coord> coords);
    public String serialize(String srs, DoublePoint point);
    public String serialize(NamedView[] namedViews);
    /**
     * type selects which pair of labels the two measure strings are given.
     */
    public String serialize(String measure1, String measure2, String type);
    /**
     * Returns Object, so an implementation may hand back either text or a raw value.
     */
    public Object serializeZoom(double zoom, LinearUnit lu);
    public String serializeGoogleView(DoublePoint center, double zoom, int zoomLevel);
    
    /**
     * Each layer is added by appendLayerInfo, then optional appends, then endLayerInfo; every end
     * call must match its open call for the JSON implementation to nest correctly.
     */
    public Object startMapInfo(String unit, double zoom, String srsName, double xmin, double ymin, double xmax, double yMax, String key, String numCoordSys, String disCoordSys, int layerCount);
    public void appendLayerInfo(Object result, int layerId, String name, boolean isThemeLayer);
    public void appendLayerAlias(Object result, String alias);
    public void appendLayerProperties(Object result, boolean visibility, boolean editable, boolean isZoomLayer);
    public void appendZoomInfo(Object result, String unit, double min, double max);
    public void endZoomInfo(Object result);
    public void appendSelectableInfo(Object result, boolean isSelectable);
    public void appendLabelableInfo(Object result, boolean isVisible, boolean auto, boolean isActive);
    public void endLabelableInfo(Object result);
    public void appendThemeLayerInfo(Object result, String type, int parent);
    public void endLayerInfo(Object result);
    public void endMapInfo(Object result);
    
    public Locale getLocale();
    public void setLocale(Locale locale);
    
}
