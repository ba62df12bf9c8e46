/*
 * Builds a WMS capabilities XML document for version 1.1.1 or 1.3.0 by parsing a bundled template
 * from the classpath into a DOM, editing it, and serializing it. The constructors fix the version,
 * parse the template, and point every OnlineResource href at a service endpoint built from the
 * request. The DOM and its JXPath context are shared by all later calls: addLayer and removeLayer
 * edit the tree in place, and toStream or toFile write it out. The version flag chooses the
 * template, XPath root, tag names and output properties throughout.
 */
package com.obbelio.map.wms.out;

import com.zalberio.util.DoubleRect;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.Pointer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Each instance owns one mutable document, so layers added through one instance never appear in
 * another.
 */
public class UpdateCapabilities {

        private static final Log log = LogFactory.getLog(UpdateCapabilities.class);

        /**
         * Resolved against baseURL and written as the DOCTYPE system identifier, for 1.1.1 output
         * only.
         */
        private final String CAPABILITIES_DTD = "ui/base/pub/wms/out/capabilities_1_1_1.dtd";

        /**
         * Classpath resource name with no leading slash, because it is resolved through a
         * ClassLoader rather than through Class.
         */
        private final String DEFAULT_CAPABILITIES_XML = "com/obbelio/map/wms/out/default_capabilities.xml";

        private final String CAPABILITIES_V130_XSD = "ui/base/pub/wms/out/capabilities_1_3_0.xsd";

        private final String DEFAULT_CAPABILITIES_V130_XML = "com/obbelio/map/wms/out/default_capabilities_v130.xml";

        /**
         * Appending PARENT_LAYER gives the XPath of the top Layer under Capability; addLayer
         * appends new layers to that element.
         */
        private final String ROOT_CAPABILITIES = "WMT_MS_Capabilities/Capability/";

        private final String ROOT_CAPABILITIES_1_3_0 = "WMS_Capabilities/Capability/";

        /**
         * The trailing space matters: xsi:schemaLocation holds whitespace-separated pairs of
         * namespace and location, and the schema URL is appended directly after it.
         */
        private final String OPENGIS_LOCATION = "http://www.opengis.net/wms ";

        /**
         * Joined after baseURL both in the rewritten xsi:schemaLocation value and in the dtd
         * string built by toStream and toFile.
         */
        private final String SCHEMA_LOCATION = CAPABILITIES_V130_XSD;

        private final String PARENT_LAYER = "Layer";

        /* Tag constantes */

        private final String TAG_ROOT = "MI_WMS_MapDefinition";

        private final String TAG_LAYER = "Layer";

        private final String TAG_NAME = "Name";

        private final String TAG_TITLE = "Title";

        private final String TAG_SRS = "SRS";

        private final String TAG_CRS = "CRS";

        private final String TAG_STYLE = "Style";

        private final String TAG_LONGLATBOUNDINGBOX = "LatLonBoundingBox";

        private final String TAG_BOUNDINGBOX = "BoundingBox";

        /**
         * Parsed template; every later call reads or mutates it, and toStream and toFile serialize
         * it.
         */
        private Document doc;

        /**
         * XPath view over doc, used to find the parent Layer and the xsi:schemaLocation attribute.
         */
        private JXPathContext context;

        /**
         * Scheme, Host header, context path and a trailing slash of the request; assigned only
         * when a request is passed in.
         */
        private String baseURL;

        // Default version = 1.1.1
        private boolean isV130 = false;

        private final String TAG_FIXEDWIDTH = "fixedWidth";

        private final String TAG_FIXEDHEIGHT = "fixedHeight";

        private final String TAG_GEOGRAPHICBOUNDINGBOX = "EX_GeographicBoundingBox";

        private final String TAG_WESTBOUNDLONGITUDE = "westBoundLongitude";

        private final String TAG_EASTBOUNDLONGITUDE = "eastBoundLongitude";

        private final String TAG_SOUTHBOUNDLONGITUDE = "southBoundLatitude";

        private final String TAG_NORTHBOUNDLONGITUDE = "northBoundLatitude";

        /**
         * init must run before updateOnlineResourceHREF, because that method reads doc and
         * context.
         */
        public UpdateCapabilities(HttpServletRequest request) throws Exception {
                init();
                updateOnlineResourceHREF(request);
        }

        public UpdateCapabilities(HttpServletRequest request, boolean isV130) throws Exception {
                // The flag is set before init so the matching template is loaded.
                this.isV130 = isV130;
                init();
                updateOnlineResourceHREF(request);
        }

        /**
         * Picks the template for the current version and parses it. IOExceptions are logged, not
         * rethrown.
         */
        private void init() throws Exception {
                InputStream is = null;

                try {
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        ClassLoader cLoader = UpdateCapabilities.class.getClassLoader();
                        String capabilitiesDoc = isV130 ? DEFAULT_CAPABILITIES_V130_XML : DEFAULT_CAPABILITIES_XML;
                        URL resource = cLoader.getResource(capabilitiesDoc);
                        is = resource.openStream();
                        doc = db.parse(is);
                        context = JXPathContext.newContext(doc);
                } catch (IOException e) {
                        log.error("Error loading resource " + DEFAULT_CAPABILITIES_XML, e);
                } finally {
                        try {
                                if (is != null) is.close();
                        } catch (Exception ex) {
                                log.error(null, ex);
                        }
                }
        }

        /**
         * Rewrites the service endpoint in the template. For 1.3.0 it also replaces the
         * xsi:schemaLocation value with the namespace plus the schema URL under baseURL.
         */
        private void updateOnlineResourceHREF(HttpServletRequest request) throws Exception {
                if (request != null) {
                        baseURL = request.getScheme() + "://" + request.getHeader("HOST") + request.getContextPath() + "/";
                }
                // The URL ends in '?' so query parameters can follow; only 1.1.1 appends a VERSION
                // parameter here.
                String serverURL = baseURL + "ui/base/pub/wms/out/service.do?";

                if (!isV130) {
                        // Version 1.1.1
                        serverURL = serverURL + "VERSION=1.1.1";
                } else {
                        // Version 1.3.0
                        Pointer schemaLocationPointer = context.getPointer("*/@xsi:schemaLocation");
                        String schemaLocation = OPENGIS_LOCATION + baseURL + SCHEMA_LOCATION;
                        // A 1.3.0 template must already carry the attribute; otherwise
                        // construction fails with this exception.
                        if (schemaLocationPointer == null) {
                                log.error("Error in UpdateCapabilities: xsi:schemaLocation attribute required by Version 1.3.0 not found.");
                                throw new Exception("Error in UpdateCapabilities: xsi:schemaLocation attribute required by Version 1.3.0 not found.");
                        }
                        log.debug("Found a schema location: " + schemaLocation);
                        schemaLocationPointer.setValue(schemaLocation);
                        // The pointer is fetched again so the debug log shows the value actually
                        // stored in the DOM.
                        schemaLocationPointer = context.getPointer("*/@xsi:schemaLocation");
                        String resultLocation = (String) schemaLocationPointer.getValue();
                        log.debug("Replaced schema location with this: " + resultLocation);
                }

                log.debug(".serverURL=" + serverURL);

                // Finds every OnlineResource element in the whole document and gives each one the
                // same URL.
                NodeList onlineList = doc.getElementsByTagName("OnlineResource");

                for (int i = 0; i < onlineList.getLength(); i++) {
                        Node node = onlineList.item(i);
                        NamedNodeMap nodeMap = node.getAttributes();
                        // The attribute is matched by its qualified name including the prefix, so
                        // each OnlineResource is expected to carry xlink:href written exactly that
                        // way.
                        Node href = nodeMap.getNamedItem("xlink:href");
                        href.setNodeValue(serverURL);
                }

        }

        /**
         * Appends a new Layer as the last child of the top Layer. The child order is Name, Title,
         * SRS or CRS, optional Style, then the bounds elements, which differ by version.
         */
        public void addLayer(String parentTitle, String name, String title, String style, String srs, DoubleRect bounds) throws Exception {
                String xPath = isV130 ? ROOT_CAPABILITIES_1_3_0 + PARENT_LAYER : ROOT_CAPABILITIES + PARENT_LAYER;
                Pointer pointer = context.getPointer(xPath);
                Node node = (Node) pointer.getNode();

                Element layerElement = doc.createElement(TAG_LAYER);
                // Every added layer is marked not queryable and not fixed in size.
                layerElement.setAttribute("queryable", "0");
                layerElement.setAttribute("fixedWidth", "0");
                layerElement.setAttribute("fixedHeight", "0");

                Element nameElement = doc.createElement(TAG_NAME);
                Text nameText = doc.createTextNode(name);
                nameElement.appendChild(nameText);
                layerElement.appendChild(nameElement);

                Element titleElement = doc.createElement(TAG_TITLE);
                Text titleText = doc.createTextNode(title);
                titleElement.appendChild(titleText);
                layerElement.appendChild(titleElement);

                // The same srs value goes under an SRS tag in 1.1.1 and a CRS tag in 1.3.0.
                String srsNodeName = isV130 ? TAG_CRS : TAG_SRS;
                Element srsElement = doc.createElement(srsNodeName);
                Text srsText = doc.createTextNode(srs);
                srsElement.appendChild(srsText);
                layerElement.appendChild(srsElement);

                Element styleElement = doc.createElement(TAG_STYLE);

                // Style is added only when a style is given, and its Name and Title both carry
                // that same string.
                if (style != null) {
                        Element styleNameElement = doc.createElement(TAG_NAME);
                        styleNameElement.appendChild(doc.createTextNode(style));
                        styleElement.appendChild(styleNameElement);
                        Element styleTitleElement = doc.createElement(TAG_TITLE);
                        styleTitleElement.appendChild(doc.createTextNode(style));
                        styleElement.appendChild(styleTitleElement);
                        layerElement.appendChild(styleElement);
                }

                // In 1.3.0 the geographic box is filled with constant text rather than from
                // bounds; bounds go only into the BoundingBox below.
                if (isV130) {
                        Element geographicBoundingBox = doc.createElement(TAG_GEOGRAPHICBOUNDINGBOX);

                        Element gbbElement = doc.createElement(TAG_WESTBOUNDLONGITUDE);
                        Text bbText = doc.createTextNode("-179.999999");
                        gbbElement.appendChild(bbText);
                        geographicBoundingBox.appendChild(gbbElement);

                        gbbElement = doc.createElement(TAG_EASTBOUNDLONGITUDE);
                        bbText = doc.createTextNode("179.999999");
                        gbbElement.appendChild(bbText);
                        geographicBoundingBox.appendChild(gbbElement);

                        gbbElement = doc.createElement(TAG_SOUTHBOUNDLONGITUDE);
                        bbText = doc.createTextNode("-89.999999");
                        gbbElement.appendChild(bbText);
                        geographicBoundingBox.appendChild(gbbElement);

                        gbbElement = doc.createElement(TAG_NORTHBOUNDLONGITUDE);
                        bbText = doc.createTextNode("89.999999");
                        gbbElement.appendChild(bbText);
                        geographicBoundingBox.appendChild(gbbElement);

                        layerElement.appendChild(geographicBoundingBox);

                        // In 1.3.0 the size values also appear as child elements with value 0,
                        // besides the attributes set above.
                        Element fixedElem = doc.createElement(TAG_FIXEDWIDTH);
                        Text fixedText = doc.createTextNode("0");
                        fixedElem.appendChild(fixedText);
                        layerElement.appendChild(fixedElem);

                        fixedElem = doc.createElement(TAG_FIXEDHEIGHT);
                        fixedText = doc.createTextNode("0");
                        fixedElem.appendChild(fixedText);
                        layerElement.appendChild(fixedElem);

                        // Required in 1.3.0
                        Element bbElement = doc.createElement(TAG_BOUNDINGBOX);
                        log.debug(getClass().getName() + ".srs=" + srs);
                        // The CRS attribute is constant; srs is only logged here. Doubles become
                        // text by string concatenation, so an xmin of -10.5 is written as "-10.5".
                        bbElement.setAttribute(TAG_CRS, "EPSG:4326");
                        bbElement.setAttribute("minx", bounds.xmin + "");
                        bbElement.setAttribute("miny", bounds.ymin + "");
                        bbElement.setAttribute("maxx", bounds.xmax + "");
                        bbElement.setAttribute("maxy", bounds.ymax + "");
                        layerElement.appendChild(bbElement);
                } else {
                        // Not required in 1.3.0
                        Element longLatElement = doc.createElement(TAG_LONGLATBOUNDINGBOX);
                        // For 1.1.1 the bounds go straight into LatLonBoundingBox attributes.
                        longLatElement.setAttribute("minx", bounds.xmin + "");
                        longLatElement.setAttribute("miny", bounds.ymin + "");
                        longLatElement.setAttribute("maxx", bounds.xmax + "");
                        longLatElement.setAttribute("maxy", bounds.ymax + "");
                        layerElement.appendChild(longLatElement);
                }

                node.appendChild(layerElement);
        }

        /**
         * Walks all Layer elements in document order and reads the first Name child of each. The
         * text of that Name's first child is compared exactly with LayerName, and only the first
         * match is removed. Layers without a Name child are skipped.
         */
        public void removeLayer(String parentTitle, String LayerName) throws Exception {
                NodeList layerList = doc.getElementsByTagName("Layer");

                for (int i = 0; i < layerList.getLength(); i++) {
                        Node node = null;
                        NodeList children = layerList.item(i).getChildNodes();
                        for (int j = 0; j < children.getLength() && node == null; j++) {
                                if (children.item(j).getNodeName().equals("Name")) node = children.item(j);
                        }
                        if (node != null) {
                                // This cast expects the Name's first child to be a text node.
                                Text text = (Text) node.getChildNodes().item(0);
                                String value = text.getNodeValue();
                                if (value.equals(LayerName)) {
                                        log.info("remove Layer =" + LayerName);
                                        // node moves from Name to its Layer, so the whole Layer,
                                        // including any nested layers, is detached from its
                                        // parent.
                                        node = node.getParentNode();
                                        node.getParentNode().removeChild(node);
                                        // Returning at once also avoids reading the live NodeList
                                        // after the tree has changed.
                                        return;
                                }
                        }
                }
        }

        /**
         * Only for 1.1.1 does the output get a DOCTYPE pointing at the DTD under baseURL, plus
         * indentation. 1.3.0 output has neither and relies on the xsi:schemaLocation set at
         * construction.
         */
        public void toStream(OutputStream os) throws Exception {

                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource(doc);
                StreamResult stream = new StreamResult(os);
                String dtd = isV130 ? baseURL + SCHEMA_LOCATION : baseURL + CAPABILITIES_DTD;

                // Apenas para versão 1.1.1
                if (!isV130) {
                        transformer.setOutputProperty("doctype-system", dtd);
                        transformer.setOutputProperty("indent", "yes");
                }

                transformer.transform(source, stream);
        }

        /**
         * Writes to a file named capabilities.xml inside the directory path. Unlike toStream,
         * output is indented for both versions, and the DOCTYPE is still added for 1.1.1 only.
         */
        public void toFile(String path) throws Exception {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                DOMSource source = new DOMSource(doc);
                File cap = new File(path, "capabilities.xml");
                StreamResult stream = new StreamResult(cap);
                String dtd = isV130 ? baseURL + SCHEMA_LOCATION : baseURL + CAPABILITIES_DTD;
                if (!isV130) {
                        transformer.setOutputProperty("doctype-system", dtd);
                }
                transformer.setOutputProperty("indent", "yes");
                transformer.transform(source, stream);
        }
}
