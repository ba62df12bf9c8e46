/*
 * Converts a layer's XML description (JDOM elements) into dbgml helper and provider objects, and
 * writes those objects back out as XML. On the reading side, createTableDescHelper walks the
 * ServerQuery children into a DBGMLTableDescHelper. createDataProviderHelper takes the connection
 * from the Url and Property elements, and createDataProvider builds a DataProviderImpl from Url,
 * PropertySet, Username and Password. On the writing side, the createConnectionElement and
 * createQueryElement overloads cast the helpers back to their dbgml types and build elements whose
 * child names match what the readers expect. The class keeps no state beyond the protocol prefix
 * constant.
 */
package com.obbelio.map.dp.dbgml;

import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.DOMOutputter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LayerXMLHandlerImpl implements LayerXMLHandler {
    /**
     * Put in front of the helper's URL on output. createDataProviderHelper drops exactly these six
     * characters when reading, and parseURL drops everything up to the first colon.
     */
    private static final String HANDLER_PROTOCOL = "dbgml:";

    public LayerXMLHandlerImpl() {
    }


    @Override
    public TableDescHelper createTableDescHelper(Element layerElement) throws Exception {
        String query                 = null;
        String[] primaryKeyColumns   = null;
        String spatialColumn         = null;
        String xMinColumn            = null;
        String yMinColumn            = null;
        String xMaxColumn            = null;
        String yMaxColumn            = null;
        String renditionColumn       = null;
        RenditionType renditionType  = RenditionType.none;
        String labelRenditionColumn  = null;
        RenditionType labelRenditionType = RenditionType.none;
        CoordSys coordSys            = null;
        // Starts empty, so a layer with no ServerQuery child skips the loop and yields a helper
        // whose fields are all null and whose rendition types are none.
        List listElement             = new LinkedList();
        List content                 = null;
        Element element              = null;

        element = layerElement.getChild("ServerQuery");
        if (element!=null) {
            listElement = element.getContent();
        }
        // Every content node is cast to Element, so ServerQuery must hold only child elements; a
        // text node between them raises ClassCastException. Names not matched below are ignored,
        // and a repeated name overwrites the earlier value.
        for (Iterator it=listElement.iterator(); it.hasNext(); ) {
            element = (Element)it.next();
            if ( element.getName().equals("query") ) {
                content = element.getContent();
                // Only the first content node is read, and it must be Text; an empty element makes
                // get(0) throw.
                query = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("primaryKeyColumns") ) {
                primaryKeyColumns = buildPrimaryKeyArray(element);
            } else if ( element.getName().equals("spatialColumn") ) {
                content = element.getContent();
                spatialColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("xMinColumn") ) {
                content = element.getContent();
                xMinColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("yMinColumn") ) {
                content = element.getContent();
                yMinColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("xMaxColumn") ) {
                content = element.getContent();
                xMaxColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("yMaxColumn") ) {
                content = element.getContent();
                yMaxColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("renditionColumn") ) {
                content = element.getContent();
                renditionColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("renditionType") ) {
                content = element.getContent();
                String type = ((Text) content.get(0)).getText();
                // The text is an integer code, so "2" becomes RenditionType.getRenditionType(2);
                // non-numeric text throws NumberFormatException.
                renditionType = RenditionType.getRenditionType(Integer.parseInt(type));
            } else if ( element.getName().equals("labelRenditionColumn") ) {
                content = element.getContent();
                labelRenditionColumn = ((Text) content.get(0)).getText();
            } else if ( element.getName().equals("labelRenditionType") ) {
                content = element.getContent();
                String type = ((Text) content.get(0)).getText();
                labelRenditionType = RenditionType.getRenditionType(Integer.parseInt(type));
            } else if ( element.getName().equals("coordSys") ) {
                content = element.getContent();
                String mapBasicString = ((Text) content.get(0)).getText();
                // The text is a MapBasic coordinate-system string, the same form
                // createQueryElement writes with createMapBasicString.
                coordSys = CoordSys.createFromMapBasic(mapBasicString);
            }
        }
        return new DBGMLTableDescHelper(query, primaryKeyColumns, spatialColumn, xMinColumn, yMinColumn, xMaxColumn, yMaxColumn, renditionColumn, renditionType, labelRenditionColumn, labelRenditionType, coordSys);
    }



    @Override
    public DataProviderHelper createDataProviderHelper(Element layerElement)  throws Exception {
        DOMOutputter outputter = new DOMOutputter();
        // Converts to W3C DOM so getElementsByTagName can search the whole subtree; the first Url
        // found at any depth supplies the URL.
        org.w3c.dom.Element elem = outputter.output(layerElement);

        NodeList nlUrl = elem.getElementsByTagName("Url");
        Node n = nlUrl.item(0);
        org.w3c.dom.Text t = (org.w3c.dom.Text)n.getChildNodes().item(0);
        String url = t.getNodeValue();
        // strip the "dbgml:" protocol prefix
        String databaseName = url.substring(6);


        // Property elements are read by position, not by name: the first gives the user, the
        // second the password and the third the database type, each from its Value attribute. With
        // fewer than three, item() returns null and the next call fails.
        NodeList nlProperty = elem.getElementsByTagName("Property");
        n = nlProperty.item(0);
        // The attribute node's first child is the Text holding the attribute's value.
        Node userValue = n.getAttributes().getNamedItem("Value");
        t = (org.w3c.dom.Text)userValue.getChildNodes().item(0);
        String username = t.getNodeValue();

        n = nlProperty.item(1);
        Node passwordValue = n.getAttributes().getNamedItem("Value");
        t = (org.w3c.dom.Text)passwordValue.getChildNodes().item(0);
        String password = t.getNodeValue();

        n = nlProperty.item(2);
        Node driverValue = n.getAttributes().getNamedItem("Value");
        t = (org.w3c.dom.Text)driverValue.getChildNodes().item(0);
        String databaseType = t.getNodeValue();

        return new DBGMLDataProviderHelper(databaseName, username, password, databaseType);
    }

    /**
     * Unlike createDataProviderHelper, this reads only direct children and takes the connection
     * properties by name.
     */
    public DataProvider createDataProvider(Element layerElement) throws Exception {
        Element element = layerElement.getChild("Url");
        List content = element.getContent();
        String url = ((Text) content.get(0)).getText();
        // For example, "dbgml:sales" becomes "sales"; a URL with no colon gives index -1 and is
        // kept whole.
        url = parseURL(url);

        String username = null;
        String password = null;
	    String driver = null;
	    Properties connectionProperties = null;

        element = layerElement.getChild("PropertySet");

        if (element != null) {
            connectionProperties = new Properties();
            content = element.getContent();
            // Each child must be an Element with Name and Value attributes; Properties rejects a
            // null key or value with NullPointerException.
            for (int i=0;i<content.size();i++) {
                element = (Element) content.get(i);
                String name = element.getAttributeValue("Name");
                String value = element.getAttributeValue("Value");
                connectionProperties.setProperty(name, value);
            }
        }

        // Username and Password are optional and stay null when absent.
        element = layerElement.getChild("Username");
        if (element!=null) {
            content = element.getContent();
            username = ((Text) content.get(0)).getText();
        }
        element = layerElement.getChild("Password");
        if (element!=null) {
            content = element.getContent();
            password = ((Text) content.get(0)).getText();
        }
        return new DataProviderImpl(url, username, password, connectionProperties);
    }

    public Element createConnectionElement(DataLayer dataLayer) throws Exception {
        DataProviderRef dataProviderRef = dataLayer.getDataProviderRef();
        DataProviderHelper dataProviderHelper = dataProviderRef.getDataProviderHelper();
        return createConnectionElement(dataProviderRef, dataProviderHelper);
    }

    @Override
    public Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper dataProviderHelper) throws Exception {
        // Only a DBGMLDataProviderHelper is accepted; any other helper type throws
        // ClassCastException. The prefix added here is what the readers strip.
        DBGMLDataProviderHelper helper = (DBGMLDataProviderHelper) dataProviderHelper;
        return MapCommonElements.createConnection(HANDLER_PROTOCOL+helper.getURL(), helper.getUser(), helper.getPassword(), helper.getConnectionProperties());
    }

    public Element createQueryElement(DataLayer dataLayer) throws Exception {
        return createQueryElement(dataLayer.getTableDescHelper());
    }

    @Override
    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception {
        // Children are written with the same names createTableDescHelper recognises, so the result
        // can be read back. Null column values are skipped by buildElement.
        DBGMLTableDescHelper helper = (DBGMLTableDescHelper) tableDescHelper;
        Element returnQuery = new Element("ServerQuery");
        buildElement("query", helper.getQuery(), returnQuery);
        buildPrimaryKeyElement(helper.getPrimaryKeyColumns(), returnQuery);
        buildElement("spatialColumn", helper.getSpatialColumn(), returnQuery);
        buildElement("xMinColumn", helper.getXMinColumn(), returnQuery);
        buildElement("xMaxColumn", helper.getXMaxColumn(), returnQuery);
        buildElement("yMinColumn", helper.getYMinColumn(), returnQuery);
        buildElement("yMaxColumn", helper.getYMaxColumn(), returnQuery);
        buildElement("renditionColumn", helper.getRenditionColumn(), returnQuery);
        // When the type is null, concatenation yields the string "null", which buildElement skips,
        // so no renditionType element is written.
        if (helper.getRenditionType()!=null) {
            buildElement("renditionType", helper.getRenditionType().intValue()+"", returnQuery);
        } else {
            buildElement("renditionType", helper.getRenditionType()+"", returnQuery);
        }
        buildElement("labelRenditionColumn", helper.getLabelRenditionColumn(), returnQuery);
        if (helper.getLabelRenditionColumnType()!=null) {
            buildElement("labelRenditionType", helper.getLabelRenditionColumnType().intValue()+"", returnQuery);
        } else {
            buildElement("labelRenditionType", helper.getLabelRenditionColumnType()+"", returnQuery);
        }
        // Needs a non-null coordinate system; the MapBasic string written here is what
        // createTableDescHelper parses back.
        buildElement("coordSys", helper.getCoordSys().createMapBasicString(), returnQuery);
        return returnQuery;
    }

    /**
     * Adds a key element with one Text child. It skips both null and the literal "null", so null
     * values turned into strings by concatenation are left out.
     */
    private void buildElement(String key, String value, Element parent) throws Exception {
        List content = null;
        Element aElement = null;
        if ((value != null) && (!value.equals("null"))) {
            content = new LinkedList();
            aElement =  new Element(key);
            content.add(new Text(value));
            aElement.setContent(content);
            parent.addContent(aElement);
        }
    }

    /**
     * Writes one column child per entry, in array order. An empty array still adds the empty
     * wrapper, and a null array throws.
     */
    private void buildPrimaryKeyElement(String[] primaryKeyColumns, Element parent) throws Exception {
        List content = null;
        Element aElement = null;
        Element returnQuery = new Element("primaryKeyColumns");
        content = new LinkedList();
        for (int i=0; i < primaryKeyColumns.length; i++) {
            content = new LinkedList();
            aElement =  new Element("column");
            content.add(new Text(primaryKeyColumns[i]));
            aElement.setContent(content);
            returnQuery.addContent(aElement);
        }
        parent.addContent(returnQuery);
    }

    /**
     * Reads each child's first Text node into the array in document order. Child names are not
     * checked, but a child that is not an element throws ClassCastException.
     */
    private String[] buildPrimaryKeyArray(Element element) throws Exception {
        Element aElement = null;
        List list = null;
        list = element.getContent();
        String[] returnArray = new String[list.size()];
        for (int i=0; i < list.size(); i++) {
            aElement = (Element) list.get(i);
            List l = aElement.getContent();
            returnArray[i] = ((Text) l.get(0)).getText();
        }
        return returnArray;
    }



    private String parseURL(String url) throws Exception {
        int index = url.indexOf(":");
        url = url.substring(index+1);
	    return url;
    }
}
