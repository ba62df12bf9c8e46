/*
 * Builds the XML text returned by the map web service. Each serialize overload returns one
 * finished fragment: a box, a point, a point list, a layer list, a unit-tagged point, a zoom value
 * or a property map. The map-definition methods work differently: they stream into one
 * StringBuilder that startMapInfo creates and hands back as an Object. The caller then calls, per
 * layer, appendLayerInfo, the optional alias, properties, zoom, selectable, label and theme calls,
 * and endLayerInfo, and at the end endMapInfo. Those calls must keep that order, because several
 * of them leave elements open for a later call to close.
 */
package com.obbelio.map.ws.io;

import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.tools.nv.NamedView;
import com.obbelio.map.ws.entity.Coord;
import com.obbelio.map.ws.entity.LayerStatus;
import com.obbelio.map.ws.search.SearchResult;
import com.obbelio.map.ws.util.WSUtil;
import com.zalberio.unit.LinearUnit;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class XmlSerializer implements ISerializer {
    /**
     * Created when the class loads and returned by get(), so every caller shares this object and
     * its locale field.
     */
    private final static XmlSerializer instance = new XmlSerializer();
    /**
     * Returned by getContentType so callers can label the response as XML.
     */
    private final static String CONTENT_TYPE = "application/xml";

    // Internal members
    private Locale locale;

    public static XmlSerializer get() {       
        return instance;
    }

    @Override
    public String serialize(String srsName, DoubleRect bounds) {
        
        // No line breaks are appended here, so the box comes out as one line. The first coord
        // holds the minimum corner (xmin, ymin) and the second holds the maximum corner (xmax,
        // ymax).
        StringBuffer sb = new StringBuffer();
        
        // StringUtils.isEmpty is true for both null and "", so in either case the srsName
        // attribute is left out entirely.
        if (!StringUtils.isEmpty(srsName)) {
            sb.append("<Box srsName=\"" + escape(srsName) + "\">");
        
        } else {
            sb.append("<Box>");
        }

        sb.append("  <coord>");
        sb.append("    <X>" + bounds.xmin + "</X>");
        sb.append("    <Y>" + bounds.ymin + "</Y>");
        sb.append("  </coord>");
        sb.append("  <coord>");
        sb.append("    <X>" + bounds.xmax + "</X>");
        sb.append("    <Y>" + bounds.ymax + "</Y>");
        sb.append("  </coord>");
        sb.append("</Box>");
        
        return sb.toString();
    }

    @Override
    public String serialize(SearchResult result) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String serialize(LayerStatus[] layers) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String serialize(List<LayerInterface> layers) {
        
        StringBuffer sb = new StringBuffer();

        // The size attribute is the list size, which equals the number of LayerInterface children
        // written below. An empty list gives size="0" and no children.
        sb.append("<LayerInterfaceList size=\"" + layers.size() + "\">\r\n");
        for (LayerInterface layer : layers) {
            // The name is escaped but the id is appended as it is.
            sb.append("  <LayerInterface id=\"" + layer.getLayerID() + "\" name=\"" + escape(layer.getName()) + "\"/>\r\n");
        }
        sb.append("</LayerInterfaceList>");
        
        return sb.toString();
    }

    @Override
    public String serialize(String srs, DoublePoint point) {
        
        StringBuffer sb = new StringBuffer();

        // Unlike the box, this always writes srsName. For a null srs, escape returns null and
        // string concatenation writes the text null.
        sb.append("<Point srsName=\"" + escape(srs) + "\">\r\n");
        sb.append("  <coord>\r\n");
        sb.append("    <X>" + point.x + "</X>\r\n");
        sb.append("    <Y>" + point.y + "</Y>\r\n");
        sb.append("  </coord>\r\n");
        sb.append("</Point>");
        
        return sb.toString();
    }

    @Override
    public String serialize(String srs, List<Coord> coords) {
        
        StringBuffer sb = new StringBuffer();

        sb.append("<Points>\r\n");
        for (Coord coord : coords) {
            // Every point carries the same srs. A null extra is turned to null by escape and then
            // to "" by defaultString, giving extra="". An empty coords list gives just the Points
            // start and end tags.
            sb.append("  <Point srsName=\"" + escape(srs) + "\" extra=\"" + StringUtils.defaultString(escape(coord.getExtra())) + "\">\r\n");
            sb.append("    <coord>\r\n");
            sb.append("      <X>" + coord.dp.x + "</X>\r\n");
            sb.append("      <Y>" + coord.dp.y + "</Y>\r\n");
            sb.append("    </coord>\r\n");
            sb.append("  </Point>\r\n");
        }
        sb.append("</Points>");
        
        return sb.toString();
    }

    @Override
    public String serialize(String measure1, String measure2, String type) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String serializeGoogleView(DoublePoint point, double zoom, int zoomLevel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getContentType() {

        return CONTENT_TYPE;
    }

    @Override
    public String serialize(LinearUnit lu, DoublePoint center) {
        
        StringBuffer sb = new StringBuffer();

        sb.append("<Point>\r\n");
        // The unit attribute carries the linear unit's abbreviation, and the coordinates are
        // written in that unit as given.
        sb.append("  <coord unit=\"" + escape(lu.getAbbreviation()) + "\">\r\n");
        sb.append("    <X>" + center.x + "</X>\r\n");
        sb.append("    <Y>" + center.y + "</Y>\r\n");
        sb.append("  </coord>\r\n");
        sb.append("</Point>");
        
        return sb.toString();
    }

    /**
     * Every key and value must be a String. The key is cast when it is read from the typed
     * iterator and the value by the explicit cast, so any other type throws ClassCastException.
     * Properties come out in the map's own key order.
     */
    public String serialize(Map properties) {
        
        StringBuffer sb = new StringBuffer();
        String key;
        
        sb.append("<Properties>\r\n");
        
        Iterator<String> it = properties.keySet().iterator();
        
        while (it.hasNext()) {
            key = it.next();
            // A null value becomes the text null here, by the same path as a null srs.
            sb.append("  <property key=\"" + escape(key) + "\" value=\"" + 
                    escape((String) properties.get(key)) + "\"/>\r\n");
        }

        sb.append("</Properties>");

        return sb.toString();
    }

    @Override
    public String serialize(NamedView[] namedViews) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Object serializeZoom(double zoom, LinearUnit lu) {

        // The result is a String even though the declared type is Object. For example, zoom 2.5
        // with abbreviation km gives <Zoom unit="km">2.5</Zoom>.
        return "<Zoom unit=\"" + escape(lu.getAbbreviation()) + "\">" + zoom + "</Zoom>";
    }

    @Override
    public Object startMapInfo(String unit, double zoom, String srsName, double xmin, double ymin,
            double xmax, double ymax, String workspaceKey, String numericCoordSys,
            String displayCoordSys, int layerCount) {

        // The StringBuilder is returned as an Object handle. Every append and end method casts it
        // back, so only a builder from this method may be passed to them. The MapDefinition and
        // LayerInterfaceList elements are left open here and are closed by endMapInfo.
        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<MapDefinition version=\"1.0\">\r\n");
        sb.append("  <MapZoom unit=\"" + escape(unit) + "\" >" + zoom + "</MapZoom>\r\n");
        sb.append("  <MapBounds>\r\n");
        sb.append("    <Box srsName=\"" + escape(srsName) + "\">\r\n");
        sb.append("      <coord>\r\n");
        // The bounds are written as two coord pairs, minimum corner first, with X and Y on one
        // line.
        sb.append("        <X>" + xmin + "</X> <Y>" + ymin + "</Y>\r\n");
        sb.append("      </coord>\r\n");
        sb.append("      <coord>\r\n");
        sb.append("        <X>" + xmax + "</X> <Y>" + ymax +"</Y>\r\n");
        sb.append("      </coord>\r\n");
        sb.append("    </Box>\r\n");
        sb.append("  </MapBounds>\r\n");
        sb.append("  <Workspace key=\"" + escape(workspaceKey) + "\"></Workspace>\r\n");
        sb.append("  <NumericCoordSys>" + escape(numericCoordSys) + "</NumericCoordSys>\r\n");
        sb.append("  <DisplayCoordSys>" + escape(displayCoordSys) + "</DisplayCoordSys>\r\n");
        // layerCount is written as given. It matches the children only if the caller makes that
        // many appendLayerInfo calls.
        sb.append("  <LayerInterfaceList size=\"" + layerCount + "\">\r\n");

        return sb;
    }
    
    /**
     * Opens a LayerInterface element that stays open until endLayerInfo, so the per-layer calls in
     * between become its children.
     */
    @Override
    public void appendLayerInfo(Object result, int layerIndex, String layerName, boolean isTheme) {
        ((StringBuilder)result).append("    <LayerInterface id=\"" + layerIndex + "\" name=\"" + 
                WSUtil.xmlEscape(layerName) + "\" isTheme=\"" + isTheme + "\">\r\n");
    }

    @Override
    public void appendLayerAlias(Object result, String alias) {

        ((StringBuilder)result).append("      <Alias>" + WSUtil.xmlEscape(alias) + "</Alias>\r\n");
    }

    @Override
    public void appendLayerProperties(Object result, boolean visibility, boolean editable, boolean isActive) {
        
        StringBuilder sb = (StringBuilder) result;

        sb.append("      <Visibility>" + visibility + "</Visibility>\r\n");
        sb.append("      <Editable>" + editable + "</Editable>\r\n");
        // The ZoomConstraints start tag has no trailing line break, and nothing here closes it.
        // appendZoomInfo starts with a line break to continue from it, and endZoomInfo must close
        // it before the next layer call.
        sb.append("      <ZoomConstraints isActive=\"" + isActive + "\" >");
    }

    @Override
    public void appendZoomInfo(Object result, String unitName, double minZoom, double maxZoom) {
    
        StringBuilder sb = (StringBuilder) result;

        // This only appends, so it can add any number of ZoomRange entries to whichever
        // ZoomConstraints is open. That can be the one from appendLayerProperties or the one from
        // appendLabelableInfo.
        sb.append("\r\n        <ZoomRange unit=\"" + escape(unitName) + "\" >\r\n");
        sb.append("          <MinZoom>" + minZoom + "</MinZoom>\r\n");
        sb.append("          <MaxZoom>" + maxZoom + "</MaxZoom>\r\n");
        sb.append("        </ZoomRange>\r\n");
    }

    @Override
    public void endZoomInfo(Object result) {
        
        ((StringBuilder)result).append("      </ZoomConstraints>\r\n");
    }

    @Override
    public void appendSelectableInfo(Object result, boolean isSelectable) {
        
        ((StringBuilder)result).append("      <Selectable>" + isSelectable + "</Selectable>\r\n");
    }

    @Override
    public void appendLabelableInfo(Object result, boolean visibility, boolean isAuto, 
            boolean isActive) {

        StringBuilder sb = (StringBuilder)result;
        
        sb.append("      <Label visibility=\"" + visibility + "\" auto=\"" + isAuto + "\" >\r\n");
        // This leaves two elements open, Label and its ZoomConstraints. endLabelableInfo closes
        // both, inner one first.
        sb.append("        <ZoomConstraints isActive=\"" + isActive + "\" >");
    }

    @Override
    public void endLabelableInfo(Object result) {
        
        StringBuilder sb = (StringBuilder)result;

        sb.append("        </ZoomConstraints>\r\n");
        sb.append("      </Label>\r\n");
    }

    @Override
    public void appendThemeLayerInfo(Object result, String thematicType, int themedLayerIndex) {
        
        ((StringBuilder)result).append("      <ThematicInfo type=\"" + escape(thematicType) + 
                "\" parent=\"" + themedLayerIndex + "\" />\r\n");
    }

    @Override
    public void endLayerInfo(Object result) {
        
        ((StringBuilder)result).append("    </LayerInterface>\r\n");
    }

    @Override
    public void endMapInfo(Object result) {
        
        StringBuilder sb = (StringBuilder)result;

        // Closes the two elements opened by startMapInfo, so this must follow the last
        // endLayerInfo.
        sb.append("  </LayerInterfaceList>\r\n");
        sb.append("</MapDefinition>\r\n");
    }
    
    @Override
    public Locale getLocale() {

        return locale;
    }

    @Override
    public void setLocale(Locale locale) {

        this.locale = locale;
    }

    private static String escape(String value) {

        // Null passes through without calling WSUtil.xmlEscape. That lets the point list turn it
        // into "" with defaultString, while plain concatenation writes it as null.
        return value == null ? null : WSUtil.xmlEscape(value);
    }
}
