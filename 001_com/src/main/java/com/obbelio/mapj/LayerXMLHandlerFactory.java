package com.obbelio.mapj;

import com.zalberio.dp.DataProviderHelper;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Factory for layer XML handlers.
 * <p/>
 * The factory contains utility methods and a static map of
 * {@link com.zalberio.dp.DataProviderHelper} class names or data provider protocols
 * to corresponding {@link LayerXMLHandler} class names.
 * <p/>
 * The map is populated with handler class names and protocol IDs from the XML resource <code>layerxmlhandlers.xml</code>,
 * loaded through the class loader, followed by a set of built-in mappings.
 */
public final class LayerXMLHandlerFactory {
    private final static Log log = LogFactory.getLog(LayerXMLHandlerFactory.class);

    private final static String LAYER_XML_HANDLER_FILE = "layerxmlhandlers.xml";

    /**
     * Map of layer XML handlers. Key is datasource class name or protocol, value is the name of layer XML handler.
     */
    private final static HashMap LAYER_XML_HANLER_MAP = new HashMap(20);

    static {
        // Without this resource on the class path only the built-in mappings below are registered.
        InputStream is = LayerXMLHandlerFactory.class.getClassLoader().getResourceAsStream(LAYER_XML_HANDLER_FILE);
        if (is != null) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory
                        .newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);
                NodeList handlerMappingList = doc.getDocumentElement()
                        .getElementsByTagName("LayerXMLHandlerMapping");
                // Each LayerXMLHandlerMapping needs all three child elements, each with text. If
                // one is missing or empty, the exception ends the loop. Entries read before it
                // stay in the map and later ones are not read.
                for (int i = 0; i < handlerMappingList.getLength(); i++) {
                    Node n = handlerMappingList.item(i);
                    Element e = (Element) n;
                    Element helperClassElt = (Element) e.getElementsByTagName("DataProviderHelperClass").item(0);
                    String helperClass = helperClassElt.getFirstChild().getNodeValue();
                    Element handlerClassElt = (Element) e.getElementsByTagName("LayerXMLHandlerClass").item(0);
                    String handlerClass = handlerClassElt.getFirstChild().getNodeValue();
                    Element protocolElt = (Element) e.getElementsByTagName("DataProviderProtocol").item(0);
                    String protocol = protocolElt.getFirstChild().getNodeValue();
                    // Protocols and helper class names share one key space, so each entry is
                    // stored under both. The built-in puts below run after this loop, so a file
                    // entry using a built-in key is replaced by the built-in value.
                    LAYER_XML_HANLER_MAP.put(protocol, handlerClass);
                    LAYER_XML_HANLER_MAP.put(helperClass, handlerClass);
                }
            } catch (Exception ex) {
                // A parse failure is only logged. Class initialization still completes and lookups
                // fall back to whatever was read plus the built-ins.
                log.error(ex);
            } finally {
                try {
                    is.close();
                } catch (IOException ioe) {
                    log.error(ioe);
                }
            }
        }

        // Built-in mappings, keyed by protocol and by data provider helper class name
        LAYER_XML_HANLER_MAP.put("tab", "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");
        // The map is written only here, during class initialization, and only read afterwards.
        // Each handler is registered twice, under its protocol and under its helper class name.
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.tab.TABDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.TABLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "oraso",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");
        LAYER_XML_HANLER_MAP.put(
                "com.zalberio.dp.jdbc.oraso.OraSoDataProviderHelper",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSoLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "iusspw",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.jdbc.iussw.IusSpwDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.IusSpwLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "db2spw",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.jdbc.db2sw.Db2SpwDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.Db2SpwLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "sqlserverspw",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.SQLServerSpwLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.jdbc.sqlserversw.SQLServerSpwDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.SQLServerSpwLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "oraspw",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSpwLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.jdbc.orasw.OraSpwDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.OraSpwLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put(
                "xy",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.jdbc.xy.XYDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.XYLayerXMLHandler");

        LAYER_XML_HANLER_MAP
                .put(
                        "geotiff",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.geotiff.GeoTIFFDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.GeoTIFFLayerXMLHandler");

        LAYER_XML_HANLER_MAP
                .put(
                        "migrid",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.migrid.MIGridDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.MiGridLayerXMLHandler");

        LAYER_XML_HANLER_MAP
                .put(
                        "nwgrid",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.nwgrid.NWGridDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.NwGridLayerXMLHandler");

        LAYER_XML_HANLER_MAP
                .put(
                        "shape",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.shape.ShapeDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.ShapeLayerXMLHandler");

        LAYER_XML_HANLER_MAP.put("databinding",
                "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");
        LAYER_XML_HANLER_MAP
                .put(
                        "com.zalberio.dp.databinding.DataBindingDataProviderHelper",
                        "com.zalberio.xmlprot.mxtj.layerxmlhandlers.DataBindingLayerXMLHandler");
    }

    /**
     * Get a layer XML handler for a data source helper.
     *
     * @param dataProviderHelper the data source helper
     * @return a layer XML handler that supports a data source
     * @throws Exception if no handler is mapped or the handler cannot be created
     */
    public static LayerXMLHandler getLayerXMLHandler(DataProviderHelper dataProviderHelper) throws Exception {
        // Lookup uses the exact runtime class name. A subclass of a mapped helper gets no handler
        // and fails in createLayerXMLHandler. A null helper throws before the lookup.
        String dpClassName = dataProviderHelper.getClass().getName();
        String handlerClassName = (String) LAYER_XML_HANLER_MAP.get(dpClassName);
        return createLayerXMLHandler(handlerClassName);
    }

    /**
     * Get layer XML handler for a data source protocol.
     *
     * @param protocol the protocol
     * @return a layer XML handler that supports a data source
     * @throws Exception if no handler is mapped or the handler cannot be created
     */
    public static LayerXMLHandler getLayerXMLHandler(String protocol) throws Exception {
        // Keys match exactly and case-sensitively, so "TAB" does not find the "tab" entry. A null
        // protocol is a valid HashMap lookup, returns null and fails below.
        String handlerClassName = (String) LAYER_XML_HANLER_MAP.get(protocol);
        return createLayerXMLHandler(handlerClassName);
    }

    /**
     * Create a new instance of a layer XML handler.
     *
     * @param handlerClassName the handler class name
     * @return a new instance of layer XML handler
     * @throws Exception if fail to create an instance or class name is null
     */
    private static LayerXMLHandler createLayerXMLHandler(String handlerClassName) throws Exception {
        // An unmapped key ends up here, and the exception message reads "handlerClassName=null".
        if (handlerClassName == null) {
            throw new NullPointerException("handlerClassName=" + handlerClassName);
        }
        // A new handler is created on every call, never cached. The class must have an accessible
        // no-argument constructor and implement LayerXMLHandler, or this throws.
        return (LayerXMLHandler) Class.forName(handlerClassName).newInstance();
    }
}
