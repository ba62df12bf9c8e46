/*
 * Builds DEV data-layer objects from layer XML and writes them back to XML. createDataProvider
 * reads a required Url, an optional PropertySet, and optional Username and Password children, and
 * returns a DEVDataProvider. createConnectionElement does the reverse, adding LINEAR_PREFIX to the
 * URL so that parseURL can strip it again on read. createQueryElement writes the
 * DEVTableDescHelper fields as child elements of ServerQuery inside LineString. The DataLayer
 * overloads take the helpers from the layer and pass them on.
 */
package com.obbelio.map.dp.test;

import com.zalberio.dp.DataProvider;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.DataProviderRef;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.mapj.DataLayer;
import com.zalberio.xmlprot.mxtj.MapCommonElements;
import com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler;

import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.XMLOutputter;

public class DEVLayerXMLHandler implements LayerXMLHandler {

    private static Log log = LogFactory.getLog(DEVLayerXMLHandler.class);

    /** Constants **/
    private static final String CONN_URL = "Url";

    /**
     * Added in front of the URL on write. When read back, parseURL strips everything up to and
     * including the first colon, so "devlinear:" + "host/db" comes back as "host/db".
     */
    private static final String LINEAR_PREFIX = "devlinear:";

    private static final int LINEAR_PREFIX_LENGTH = LINEAR_PREFIX.length();

    /**
     * Creates the TableDescHelper for this layer. The given XML is printed to
     * standard output and an empty DEVTableDescHelper is returned.
     */
    public TableDescHelper createTableDescHelper(Element tableDescHelperData) throws Exception {
        log.trace("DEVLayerXMLHandler.createTableDescHelper()");
        // Echoes the incoming XML to standard output. The returned helper is built without reading
        // any of it.
        final XMLOutputter out = new XMLOutputter();
        out.output(tableDescHelperData, System.out);
        
        return new DEVTableDescHelper();
    }

    /**
     * Not implemented; the data provider is created by createDataProvider().
     */
    public DataProviderHelper createDataProviderHelper(Element dataProviderHelperData) throws Exception 
    {
        throw new RuntimeException("LayerXMLHandlerImpl.createDataProviderHelper() : Not implemented.");        
    }

    /**
     * Creates the DataProvider that represents the data provider for this layer
     * from the URL, user name and password found in the XML.
     */
    public DataProvider createDataProvider(Element xml) throws Exception {
        final XMLOutputter out = new XMLOutputter();
        out.output(xml, System.out);
        
        // The Url child is required and its first content node must be Text, otherwise getChild
        // returns null or the cast fails.
        Element elem = xml.getChild(CONN_URL);
        List list = elem.getContent();
        String url=((Text) list.get(0)).getText();
        url = parseURL(url);
        String username = null;
        String password = null;

        Properties connProps = null;
        // PropertySet is optional and connProps stays null without it. Every content node must be
        // an Element carrying Name and Value attributes, and for a repeated Name the last value
        // wins.
        elem = xml.getChild("PropertySet");
        if (elem != null) {
            connProps = new Properties();
            list = elem.getContent();
            for (int i = 0; i < list.size(); i++) {
                elem = (Element) list.get(i);
                String name = elem.getAttributeValue("Name");
                String value = elem.getAttributeValue("Value");
                log.debug(this.getClass().getName() + ".name=" + name + " value=" + value);
                connProps.setProperty(name, value);
            }
        }

        // Username and Password are optional and stay null when their element is absent. When
        // present, the first content node must be Text.
        elem = xml.getChild("Username");
        
        if (elem != null) {
            list = elem.getContent();
            username = ((Text) list.get(0)).getText();
        }

        elem = xml.getChild("Password");
        if (elem != null) {
            list = elem.getContent();
            password = ((Text) list.get(0)).getText();
        }
        
        return new DEVDataProvider( url, 
                                      username, 
                                      password );
    }

    /**
     * Translates the DataProviderHelper embedded in the DataLayer into an XML structure.
     */
    public Element createConnectionElement(DataLayer layer) throws Exception 
    {
          DataProviderRef ref = layer.getDataProviderRef();
          // The helper is taken from the layer's DataProviderRef, so the layer must hold a
          // DEVDataProviderHelper for the cast below to succeed.
          return createConnectionElement( ref, ref.getDataProviderHelper() );
    }

    /**
     * Translates a DataProviderRef into an XML connection Element.
     */
    public Element createConnectionElement(DataProviderRef dataProviderRef,
            DataProviderHelper dataProviderHelper) throws Exception {
        
        // Any helper that is not a DEVDataProviderHelper throws ClassCastException here.
        DEVDataProviderHelper helper = (DEVDataProviderHelper)dataProviderHelper;
        return MapCommonElements.createConnection( LINEAR_PREFIX + helper.getURL(),
                                                   helper.getUser(),
                                                   helper.getPassword(),
                                                   helper.getConnectionProperties() );
    }

    /**
     * Translates the TableDescHelper embedded in the DataLayer into an XML structure.
     */
    public Element createQueryElement(DataLayer layer) throws Exception
    {
        return createQueryElement(layer.getTableDescHelper());
    }

    /**
     * Builds a LineString element holding a ServerQuery element with the
     * non-null query parameters of the TableDescHelper.
     */
    public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception 
    {
        
        DEVTableDescHelper helper = (DEVTableDescHelper)tableDescHelper;
        List params = new LinkedList();
        
        // mapj layer query parameters
        buildElement("query", helper.getQuery(), params);
        buildElement("tableName", helper.getTableName(), params);
        // A boolean always becomes "true" or "false", so useQuotes is always written.
        buildElement("useQuotes", helper.isUseQuotes()+"", params);
        buildElement("owner", helper.getOwner(), params);
        buildElement("renditionColumn", helper.getRenditionColumn(), params);
        
        // A null type turns into the string "null", which buildElement drops, so a missing type
        // writes no element. A non-null type is written as its int value, for example 3 becomes
        // "3".
        if(helper.getRenditionType() != null)
            buildElement("renditionType", helper.getRenditionType().intValue()+"", params);
        else
            buildElement("renditionType", helper.getRenditionType()+"", params);
        buildElement("labelRenditionColumn", helper.getLabelRenditionColumn(), params);
        if(helper.getLabelRenditionColumnType() != null)
            buildElement("labelRenditionType", helper.getLabelRenditionColumnType().intValue()+"", params);
        else
            buildElement("labelRenditionType", helper.getLabelRenditionColumnType()+"", params);

        // Wrap the parameters in a ServerQuery element inside a LineString element.
        List container = new LinkedList();
        // Children keep the order they were added in, so query comes first and labelRenditionType
        // comes last.
        container.add(new Element("ServerQuery").setChildren(params));
        return new Element("LineString").setChildren(container);
    }

    private void buildElement( String key, 
                               String value,
                               List params ) throws Exception
    {
        // Skips null values and also the literal text "null", so a string field holding "null" is
        // dropped as well.
        if (( value != null ) && ( !value.equals("null") ))
        {
            List content = new LinkedList();
            Element elem = new Element(key);
            content.add(new Text(value));
            elem.setContent(content);
            params.add(elem);
        }
    }

    private String parseURL(String url) throws Exception {

        // Cuts the URL after the first colon: "devlinear:host/db" gives "host/db". With no colon,
        // indexOf returns -1 and substring(0) leaves the string unchanged.
        int index = url.indexOf(":");
        url = url.substring(index+1);
        log.debug(this.getClass().getName() + ".parseURL=" + url);
        return  url;
    }

}
