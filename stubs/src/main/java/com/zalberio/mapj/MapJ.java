/*
 * Stand-in for the mapping engine: the map. It holds its layers, its view (centre and zoom, kept in
 * the display coordinate system), the numeric coordinate system its callers pass points in, the
 * distance units of zoom and distances, and the device (screen) rectangle, and converts between
 * them. Rendering is handed on to the renderer given.
 */
package com.zalberio.mapj;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.dp.analysis.AnalysisTableDescHelper;
import com.zalberio.graphics.Renderer;
import com.zalberio.unit.Distance;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.UnitFactory;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.xmlprot.mxtj.ImageRequestComposer;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MapJ {

    /** Mean earth radius in metres. */
    private static final double EARTH_RADIUS = 6371008.8;

    /**
     * The layers of saved map definitions, by the id a definition names them with. A definition
     * names its layers' data sources, which live in this server only.
     */
    private static final Map SAVED_LAYERS = new HashMap();
    private static int savedLayerCount;

    private final Layers layers = new Layers(this);
    private final FeatureFactory featureFactory = new FeatureFactory(this);
    private CoordSys displayCoordSys = CoordSys.longLatWGS84;
    private CoordSys numericCoordSys = CoordSys.longLatWGS84;
    private LinearUnit distanceUnits = LinearUnit.kilometer;
    private DoubleRect deviceBounds = new DoubleRect(0, 0, 640, 480);
    /** The centre of the view, in the display coordinate system. */
    private DoublePoint center = new DoublePoint(0, 0);
    /** The width of the view, in units of the display coordinate system. */
    private double width = 360;
    private Properties applicationProperties;

    public Layers getLayers() {
        return layers;
    }

    public FeatureFactory getFeatureFactory() {
        return featureFactory;
    }

    public Properties getApplicationProperties() {
        return applicationProperties;
    }

    public void setApplicationProperties(Properties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    public CoordSys getDisplayCoordSys() {
        return displayCoordSys;
    }

    /** Changes the projection of the view; the view keeps its centre and zoom. */
    public void setDisplayCoordSys(CoordSys coordSys) {
        double zoom = getZoom();
        DoublePoint c = getCenter();
        displayCoordSys = coordSys;
        setCenter(c);
        setZoom(zoom);
    }

    public CoordSys getNumericCoordSys() {
        return numericCoordSys;
    }

    public void setNumericCoordSys(CoordSys coordSys) {
        numericCoordSys = coordSys;
    }

    public LinearUnit getDistanceUnits() {
        return distanceUnits;
    }

    public void setDistanceUnits(LinearUnit distanceUnits) {
        this.distanceUnits = distanceUnits;
    }

    public DoubleRect getDeviceBounds() {
        return new DoubleRect(deviceBounds);
    }

    /** Sets the screen rectangle; the view keeps its centre and zoom. */
    public void setDeviceBounds(DoubleRect deviceBounds) {
        this.deviceBounds = new DoubleRect(deviceBounds);
    }

    public DoublePoint getCenter() {
        return toNumeric(center);
    }

    public void setCenter(DoublePoint point) {
        center = toDisplay(point);
    }

    /** The width of the view in distance units. */
    public double getZoom() {
        return distanceUnits.convert(width * metersPerDisplayUnit(), LinearUnit.meter);
    }

    public void setZoom(double zoom) {
        width = LinearUnit.meter.convert(zoom, distanceUnits) / metersPerDisplayUnit();
    }

    public void setZoomAndCenter(double zoom, DoublePoint point) {
        setCenter(point);
        setZoom(zoom);
    }

    /** The view, in the numeric coordinate system. */
    public DoubleRect getBounds() {
        double height = width * deviceBounds.height() / deviceBounds.width();
        return toNumeric(new DoubleRect(center, width, height));
    }

    /** Shows the whole of bounds (numeric coordinate system), centred, at the device's aspect. */
    public void setBounds(DoubleRect bounds) {
        DoubleRect r = toDisplay(bounds);
        center = r.center();
        width = Math.max(r.width(), r.height() * deviceBounds.width() / deviceBounds.height());
    }

    /** Moves the view so that its content moves by dx, dy pixels. */
    public void offset(int dx, int dy) {
        center = screenToDisplay(deviceBounds.center().x - dx, deviceBounds.center().y - dy);
    }

    /** Zooms in by factor (out when below 1), keeping the map point under the screen point x, y in place. */
    public void scaleAtPoint(double x, double y, double factor) {
        DoublePoint fixed = screenToDisplay(x, y);
        center = new DoublePoint(fixed.x + (center.x - fixed.x) / factor, fixed.y + (center.y - fixed.y) / factor);
        width = width / factor;
    }

    public DoublePoint transformScreenToNumeric(DoublePoint point) {
        return toNumeric(screenToDisplay(point.x, point.y));
    }

    public DoubleRect transformScreenToNumeric(DoubleRect rect) {
        DoublePoint p1 = screenToDisplay(rect.xmin, rect.ymin);
        DoublePoint p2 = screenToDisplay(rect.xmax, rect.ymax);
        return toNumeric(new DoubleRect(p1, p2));
    }

    public DoublePoint transformNumericToScreen(DoublePoint point) {
        DoublePoint p = toDisplay(point);
        return transformDisplayToScreen(p.x, p.y);
    }

    public DoubleRect transformNumericToScreen(DoubleRect rect) {
        DoubleRect r = toDisplay(rect);
        return new DoubleRect(transformDisplayToScreen(r.xmin, r.ymin), transformDisplayToScreen(r.xmax, r.ymax));
    }

    /** The great-circle distance between two points of the numeric coordinate system, in distance units. */
    public double sphericalDistance(DoublePoint p1, DoublePoint p2) {
        DoublePoint a = transform(p1, numericCoordSys, CoordSys.longLatWGS84);
        DoublePoint b = transform(p2, numericCoordSys, CoordSys.longLatWGS84);
        double lat1 = Math.toRadians(a.y);
        double lat2 = Math.toRadians(b.y);
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(b.x - a.x) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        double meters = 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
        return distanceUnits.convert(meters, LinearUnit.meter);
    }

    /**
     * The straight distance between two points of the numeric coordinate system, in distance units;
     * on longitude/latitude, the great-circle distance.
     */
    public double cartesianDistance(DoublePoint p1, DoublePoint p2) {
        if (numericCoordSys.isLongLat()) {
            return sphericalDistance(p1, p2);
        }
        double meters = Math.hypot(p2.x - p1.x, p2.y - p1.y) * numericCoordSys.getUnits().getMeters();
        return distanceUnits.convert(meters, LinearUnit.meter);
    }

    /** Renders the map through the renderer. */
    public void render(Renderer renderer) throws Exception {
        renderer.render(ImageRequestComposer.create(this, 16777216, null, "image/png"));
    }

    /**
     * Writes the map definition: the view, the application properties that are text and, for each
     * layer, its settings and the id under which its data source, themes and labels are held in
     * this server.
     */
    public void saveMapDefinition(OutputStream out) throws Exception {
        Document doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("MapDefinition");
        root.setAttribute("version", "1.0");
        root.setAttribute("CenterX", String.valueOf(center.x));
        root.setAttribute("CenterY", String.valueOf(center.y));
        root.setAttribute("Zoom", String.valueOf(getZoom()));
        root.setAttribute("DistanceUnits", distanceUnits.getName());
        doc.appendChild(root);
        if (applicationProperties != null) {
            for (Iterator it = applicationProperties.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                    Element e = doc.createElement("ApplicationProperty");
                    e.setAttribute("Name", (String) entry.getKey());
                    e.setAttribute("Value", (String) entry.getValue());
                    root.appendChild(e);
                }
            }
        }
        synchronized (SAVED_LAYERS) {
            for (Iterator it = SAVED_LAYERS.values().iterator(); it.hasNext();) {
                if (((WeakReference) it.next()).get() == null) {
                    it.remove();
                }
            }
            for (int i = 0; i < layers.size(); i++) {
                FeatureLayer layer = layers.get(i);
                String id = String.valueOf(++savedLayerCount);
                SAVED_LAYERS.put(id, new WeakReference(layer));
                Element e = doc.createElement("MapDefinitionLayer");
                e.setAttribute("Name", layer.getName());
                e.setAttribute("Id", id);
                e.setAttribute("TableName", String.valueOf(layer.getTableDescHelper().getTableName()));
                e.setAttribute("Enabled", String.valueOf(layer.isEnabled()));
                e.setAttribute("Selectable", String.valueOf(layer.isSelectable()));
                e.setAttribute("AutoLabel", String.valueOf(layer.isAutoLabel()));
                e.setAttribute("ZoomLayer", String.valueOf(layer.isZoomLayer()));
                setDistance(e, "MinZoom", layer.getMinZoom());
                setDistance(e, "MaxZoom", layer.getMaxZoom());
                root.appendChild(e);
            }
        }
        Transformer t = TransformerFactory.newDefaultInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, "yes");
        t.transform(new DOMSource(doc), new StreamResult(out));
    }

    /**
     * Reads a map definition written by saveMapDefinition in this server: sets the view and the
     * application properties, and adds its layers, each with its own copy of the saved layer's
     * themes and labels, and an annotation layer with its own copy of the features held in the map.
     */
    public void loadMapDefinition(InputStream in) throws Exception {
        Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(in).getDocumentElement();
        center = new DoublePoint(Double.parseDouble(root.getAttribute("CenterX")),
                Double.parseDouble(root.getAttribute("CenterY")));
        distanceUnits = UnitFactory.createLinearUnit(root.getAttribute("DistanceUnits"));
        setZoom(Double.parseDouble(root.getAttribute("Zoom")));
        NodeList props = root.getElementsByTagName("ApplicationProperty");
        if (props.getLength() > 0) {
            applicationProperties = new Properties();
            for (int i = 0; i < props.getLength(); i++) {
                Element e = (Element) props.item(i);
                applicationProperties.setProperty(e.getAttribute("Name"), e.getAttribute("Value"));
            }
        }
        NodeList list = root.getElementsByTagName("MapDefinitionLayer");
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            FeatureLayer saved;
            synchronized (SAVED_LAYERS) {
                WeakReference ref = (WeakReference) SAVED_LAYERS.get(e.getAttribute("Id"));
                saved = ref == null ? null : (FeatureLayer) ref.get();
            }
            if (saved == null) {
                throw new IllegalArgumentException("The data source of layer " + e.getAttribute("Name")
                        + " is not held in this server");
            }
            Layer layer = saved.getTableDescHelper() instanceof AnalysisTableDescHelper
                    ? new AnalysisLayer(this, saved.getDataProviderRef(),
                            (AnalysisTableDescHelper) saved.getTableDescHelper(), e.getAttribute("Name"))
                    : new Layer(this, saved.getDataProviderRef(), saved.getTableDescHelper(), e.getAttribute("Name"));
            layer.setEnabled(Boolean.parseBoolean(e.getAttribute("Enabled")));
            layer.setSelectable(Boolean.parseBoolean(e.getAttribute("Selectable")));
            layer.setAutoLabel(Boolean.parseBoolean(e.getAttribute("AutoLabel")));
            layer.setZoomLayer(Boolean.parseBoolean(e.getAttribute("ZoomLayer")));
            layer.setMinZoom(getDistance(e, "MinZoom"));
            layer.setMaxZoom(getDistance(e, "MaxZoom"));
            layer.setLabelProperties(new LabelProperties(saved.getLabelProperties()));
            for (int j = 0; j < saved.getThemeList().size(); j++) {
                layer.getThemeList().add(saved.getThemeList().elementAt(j));
            }
            for (int j = 0; j < saved.getLabelThemeList().size(); j++) {
                layer.getLabelThemeList().add(saved.getLabelThemeList().elementAt(j));
            }
            layer.setApplicationProperties(saved.getApplicationProperties());
            if (saved.isAnnotationLayer()) {
                layer.addFeatureSet(saved.getDataProvider().queryAll(saved.getTableDescHelper(), null, getNumericCoordSys(), null));
            }
            layers.add(layer);
        }
    }

    private static void setDistance(Element e, String name, Distance d) {
        if (d != null) {
            e.setAttribute(name, String.valueOf(d.getScalarValue()));
            e.setAttribute(name + "Units", d.getLinearUnit().getName());
        }
    }

    private static Distance getDistance(Element e, String name) {
        if (!e.hasAttribute(name)) {
            return null;
        }
        return new Distance(Double.parseDouble(e.getAttribute(name)),
                UnitFactory.createLinearUnit(e.getAttribute(name + "Units")));
    }

    /** Metres along one unit of the display coordinate system, at the centre of the view. */
    private double metersPerDisplayUnit() {
        if (displayCoordSys.isLongLat()) {
            return Math.toRadians(1) * EARTH_RADIUS * Math.max(Math.cos(Math.toRadians(center.y)), 1e-6);
        }
        return displayCoordSys.getUnits().getMeters();
    }

    /**
     * The screen's coordinate system: the display's, in pixels of the device rectangle (y down), as
     * transformNumericToScreen places points.
     */
    CoordSys getScreenCoordSys() {
        DoublePoint origin = transformDisplayToScreen(0, 0);
        double scale = transformDisplayToScreen(1, 0).x - origin.x;
        return displayCoordSys.withAffine("pixel", scale, 0, origin.x, 0, -scale, origin.y);
    }

    private DoublePoint transformDisplayToScreen(double x, double y) {
        double scale = deviceBounds.width() / width;
        return new DoublePoint(deviceBounds.xmin + deviceBounds.width() / 2 + (x - center.x) * scale,
                deviceBounds.ymin + deviceBounds.height() / 2 + (center.y - y) * scale);
    }

    private DoublePoint screenToDisplay(double x, double y) {
        double scale = width / deviceBounds.width();
        return new DoublePoint(center.x + (x - deviceBounds.xmin - deviceBounds.width() / 2) * scale,
                center.y - (y - deviceBounds.ymin - deviceBounds.height() / 2) * scale);
    }

    private DoublePoint toDisplay(DoublePoint p) {
        return transform(p, numericCoordSys, displayCoordSys);
    }

    private DoublePoint toNumeric(DoublePoint p) {
        return transform(p, displayCoordSys, numericCoordSys);
    }

    private DoubleRect toDisplay(DoubleRect r) {
        return transform(r, numericCoordSys, displayCoordSys);
    }

    private DoubleRect toNumeric(DoubleRect r) {
        return transform(r, displayCoordSys, numericCoordSys);
    }

    private static DoublePoint transform(DoublePoint p, CoordSys from, CoordSys to) {
        DoublePoint out = new DoublePoint(p);
        if (!from.equivalent(to)) {
            new CoordTransform(from, to).forward(out);
        }
        return out;
    }

    private static DoubleRect transform(DoubleRect r, CoordSys from, CoordSys to) {
        DoubleRect out = new DoubleRect(r);
        if (!from.equivalent(to)) {
            new CoordTransform(from, to).forward(out);
        }
        return out;
    }
}
