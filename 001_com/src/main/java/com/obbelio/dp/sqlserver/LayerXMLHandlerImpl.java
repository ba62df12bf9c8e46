/*
 * Converts a SQL Server data layer's connection settings and query description to and from JDOM
 * elements. On the connection side, createConnectionElement writes the helper's URL with a
 * "sqlserver:" prefix plus the credentials and properties. createDataProvider and
 * createDataProviderHelper read these back, and parseURL strips the prefix from the URL. On the
 * query side, createQueryElement builds a "ServerQuery" element with one child per helper setting.
 * createTableDescHelper expects a parent element that contains that ServerQuery and reads the
 * children back by name. Writer and reader share the child element names, so renaming one side
 * needs the same change on the other.
 */
package com.obbelio.dp.sqlserver;

import com.obbelio.dp.sqlserver.etc.PerformanceOption;
import com.obbelio.dp.sqlserver.etc.SpatialType;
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

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.Text;
import org.jdom.output.DOMOutputter;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handler used to serialize a DataLayer
 */
public class LayerXMLHandlerImpl implements LayerXMLHandler {

	private static Logger log = Logger.getLogger(LayerXMLHandlerImpl.class);
	
	/**
	 * Written in front of the helper URL; parseURL later removes everything up to the first colon,
	 * so "sqlserver:jdbc:x" reads back as "jdbc:x".
	 */
	private final static String HANDLER_PROTOCOL = "sqlserver:";
		
	public LayerXMLHandlerImpl(){
	}
	
	/**
	 * Uses the layer's own provider reference together with the helper that reference returns.
	 */
	public Element createConnectionElement(DataLayer dataLayer) throws Exception {
		DataProviderRef ref = dataLayer.getDataProviderRef();
		return createConnectionElement(ref, ref.getDataProviderHelper());
	}

	@Override
	public Element createConnectionElement(DataProviderRef dataProviderRef, DataProviderHelper dataProviderHelper) throws Exception {
		// Throws ClassCastException when given a helper from another provider type.
		SQLServerDataProviderHelper helper = (SQLServerDataProviderHelper)dataProviderHelper;
		
		return MapCommonElements.createConnection(HANDLER_PROTOCOL+helper.getURL(),
				helper.getUser(),helper.getPassword(), helper.getConnectionProperties());
	}

	/**
	 * Reads a required Url child and optional PropertySet, Username and Password children. Each
	 * text value is taken from the first content node, which must be a JDOM Text.
	 */
	public DataProvider createDataProvider(Element element) throws Exception {
		
		if (log.isDebugEnabled()) {
			log.debug(new XMLOutputter("", true).outputString(element));
		}

		// The Url child is a precondition; without it elem is null and the next call throws.
		Element elem = element.getChild("Url");
		List list = elem.getContent();
		String url = ((Text)list.get(0)).getText();
		url = parseURL(url);
		
		String username = null, password = null; 
		Properties connProps = null;
		
		elem = element.getChild("PropertySet");
		
		// connProps stays null when there is no PropertySet. Otherwise each content item is cast
		// to Element, and its Name and Value attributes become one property.
		if (elem != null) {
			connProps = new Properties();
			list = elem.getContent();
			for (int i=0; i<list.size(); i++) {
				elem = (Element)list.get(i);
				String name = elem.getAttributeValue("Name");
				String value = elem.getAttributeValue("Value");
				connProps.setProperty(name, value);
			}
		}
		
		elem = element.getChild("Username");
		if (elem != null) {
			list = elem.getContent();
			username =	((Text)list.get(0)).getText();
		}
		
		elem = element.getChild("Password");
		if (elem != null) {
			list = elem.getContent();
			password =	((Text)list.get(0)).getText();		
		}
		
		return new DataProviderImpl(url, username, password, connProps);
	}

	/**
	 * Reads properties by position, not by their Name attribute: the first Property's Value is the
	 * user, the second the password, and an optional third the driver class.
	 */
	@Override
	public DataProviderHelper createDataProviderHelper(Element element) throws Exception {

		if (log.isDebugEnabled()) {
			log.debug(new XMLOutputter("", true).outputString(element));
		}
		DOMOutputter outputter = new DOMOutputter();
		// The JDOM element is converted to W3C DOM so that getElementsByTagName can search the
		// whole subtree.
		org.w3c.dom.Element elem = outputter.output(element);

		NodeList nlURL = elem.getElementsByTagName("Url");
	    Node nURL = nlURL.item(0);
	    org.w3c.dom.Text tUrl = (org.w3c.dom.Text)nURL.getChildNodes().item(0);
	    String url = tUrl.getNodeValue();
	    url = parseURL(url);
	    
	    NodeList nlProperty = elem.getElementsByTagName("Property");	    
	    Node nUser = nlProperty.item(0);
	    // getNamedItem returns the attribute node, and its first child node carries the attribute
	    // text.
	    Node nName = nUser.getAttributes().getNamedItem("Value");
	    org.w3c.dom.Text tName = (org.w3c.dom.Text)nName.getChildNodes().item(0);
	    
	    String user = tName.getNodeValue();	    
	    Node nPassword = nlProperty.item(1);
	    nName = nPassword.getAttributes().getNamedItem("Value");
	    tName = (org.w3c.dom.Text)nName.getChildNodes().item(0);
	    String password = tName.getNodeValue();

	    // An optional third property holds an explicit JDBC driver class.
	    String driver = null;
	    
	    // NodeList.item returns null past the end, so with only two Property elements the driver
	    // stays null.
	    Node nDriver = nlProperty.item(2);
	    if(nDriver != null) {
		    nName = nDriver.getAttributes().getNamedItem("Value");
		    tName = (org.w3c.dom.Text)nName.getChildNodes().item(0);
		    driver = tName.getNodeValue();	    	
	    }
	    
		return new SQLServerDataProviderHelper(url, user, password, driver);
	}
	
	/**
	 * Children are added in a fixed order, and null values are left out by buildElement. Primary
	 * key columns and options are always written, so the helper must return non-null values for
	 * them.
	 */
	public Element createQueryElement(TableDescHelper tableDescHelper) throws Exception {
		SQLServerTableDescHelper helper = (SQLServerTableDescHelper)tableDescHelper;
		Element element = new Element("ServerQuery");
		
		buildElement("query", helper.getQuery(), element);
		buildPrimaryKeyElement(helper.getPrimaryKeyColumns(), element);
		buildElement("spatialColumn", helper.getSpatialColumn(), element);
        buildElement("spatialType", helper.getSpatialDataType().toString(), element);
        buildElement("renditionColumn", helper.getRenditionColumn(), element);
        // The rendition type is stored as its integer code. When it is null, null+"" gives "null",
        // which buildElement skips, so the child is omitted.
        if (helper.getRenditionType()!=null){
        	buildElement("renditionType", helper.getRenditionType().intValue()+ "", element);
        }else{
        	buildElement("renditionType", helper.getRenditionType()+ "", element);
        }
        buildElement("labelRenditionColumn", helper.getLabelRenditionColumn(), element);
        if (helper.getLabelRenditionColumnType()!=null){
        	buildElement("labelRenditionType", helper.getLabelRenditionColumnType().intValue() + "", element);
        }else{
        	buildElement("labelRenditionType", helper.getLabelRenditionColumnType() + "", element);
        }
        // The coordinate system is stored as a MapBasic string and parsed back with
        // CoordSys.createFromMapBasic.
        buildElement("coordSys", helper.getCoordSys().createMapBasicString(), element);
		
        buildOptionsElement(helper.getOptions(), element);
        
		return element;	
	}

	public Element createQueryElement(DataLayer dataLayer) throws Exception {
		return createQueryElement(dataLayer.getTableDescHelper());
	}

	/**
	 * Rendition types default to none and every other setting to null when its child is absent. If
	 * there is no ServerQuery child at all, every setting keeps its default.
	 */
	public TableDescHelper createTableDescHelper(Element element) throws Exception {
		if (log.isDebugEnabled()) {
			log.debug(new XMLOutputter("", true).outputString(element));
		}
		
		String query = null;
		String[] primaryKeyColumns = null;
		String spatialColumn = null;
		SpatialType spatialType = null;
        String renditionColumn = null;
        RenditionType renditionType = RenditionType.none;
        String labelRenditionColumn = null;
        RenditionType labelRenditionType = RenditionType.none;
        CoordSys coordSys = null;
        Properties options = null;
		
		List listElement = new LinkedList();
		List list = null;
		Element elem = element.getChild("ServerQuery");
		
		if (elem != null) {
			listElement = elem.getContent();
		}
		
		// Each content item is cast to Element, and unknown names are ignored. A repeated name
		// overwrites the earlier value.
		for (Iterator it =listElement.iterator(); it.hasNext(); ){
			elem = (Element)it.next();
			if (elem.getName().equals("query")){
				list = elem.getContent();
				query = ((Text)list.get(0)).getText();
			}else if (elem.getName().equals("primaryKeyColumns")){
				primaryKeyColumns = buildPrimaryKeyArray(elem);
			}else if (elem.getName().equals("spatialColumn")){
				list = elem.getContent();
				spatialColumn = ((Text)list.get(0)).getText();
			}else if (elem.getName().equals("spatialType")){
				list = elem.getContent();
				spatialType = SpatialType.valueOf((((Text)list.get(0)).getText()));
			}else if (elem.getName().equals("renditionColumn")){
				list = elem.getContent();
				renditionColumn = ((Text)list.get(0)).getText();
			}else if (elem.getName().equals("renditionType")){
				list = elem.getContent();
				String type = ((Text)list.get(0)).getText();
				// The stored integer code is mapped back to a type; text that is not a number
				// throws NumberFormatException.
				renditionType = RenditionType.getRenditionType(Integer.parseInt(type));
			}else if (elem.getName().equals("labelRenditionColumn")){
				list = elem.getContent();
				labelRenditionColumn = ((Text)list.get(0)).getText();
			}else if (elem.getName().equals("labelRenditionType")){
				list = elem.getContent();
				String type = ((Text)list.get(0)).getText();
				labelRenditionType = RenditionType.getRenditionType(Integer.parseInt(type));
			}else if (elem.getName().equals("coordSys")){
				list = elem.getContent();
				String mapBasicString = ((Text)list.get(0)).getText();
				coordSys = CoordSys.createFromMapBasic(mapBasicString);
			}else if (elem.getName().equals("options")){
				options = buildOptions(elem);
			}
		}
		
		return new SQLServerTableDescHelper(query, primaryKeyColumns, spatialColumn, spatialType, renditionColumn, renditionType, labelRenditionColumn, labelRenditionType , coordSys, options);
	}

	/**
	 * Adds a child element holding the given text, unless the value is null or "null".
	 * @param key
	 * @param value
	 * @param element
	 * @throws Exception
	 */
	private void buildElement(String key, String value, Element element) throws Exception {
		// Skipping the literal "null" lets callers pass value+"" for values that may be null.
		if (value != null && !value.equals("null")){
			List content = new LinkedList();
			Element elem = new Element(key);
			content.add(new Text(value));
			elem.setContent(content);
			element.addContent(elem);
		}
	}
	
	/**
	 * Adds one column child per name in array order, and buildPrimaryKeyArray reads them back in
	 * that order. An empty array still produces an empty primaryKeyColumns element.
	 */
	private void buildPrimaryKeyElement(String[] primaryKeyColumns, Element element) throws Exception {
		Element primaryKey = new Element("primaryKeyColumns");
		
		for(int i=0; i<primaryKeyColumns.length; i++){
			List content = new LinkedList();
			Element elem = new Element("column");
			content.add(new Text(primaryKeyColumns[i]));
			elem.setContent(content);
			primaryKey.addContent(elem);
		}
		
		element.addContent(primaryKey);
	}
	
	/**
	 * Every content item is cast to Element, and each column's first content node must be Text.
	 */
	private String[] buildPrimaryKeyArray(Element elem) throws Exception {
		List list = null;
		list = elem.getContent();
		String[] keys = new String[list.size()];
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			List l = e.getContent();
			keys[i] = ((Text)l.get(0)).getText();
		}
		
		return keys;
	}
	
	/**
	 * Each option element holds two adjacent Text nodes, the key first and then the value.
	 * buildOptions reads these back as content items 0 and 1.
	 */
	private void buildOptionsElement(Properties options, Element elem) throws Exception {
		Element optionsEl = new Element("options");
		
		for (Object key: options.keySet()){
			List content = new LinkedList();
			Element el = new Element("option");
			content.add(new Text(key.toString()));
			content.add(new Text(options.get(key).toString()));
			el.setContent(content);
			optionsEl.addContent(el);
		}
		
		elem.addContent(optionsEl);
	}
	
	private Properties buildOptions(Element elem) throws Exception {
		List list = null;
		list = elem.getContent();
		Properties p = new Properties();
		for(int i=0; i<list.size(); i++){
			Element e = (Element)list.get(i);
			List l = e.getContent();
			// Keys are turned into PerformanceOption constants, so the returned Properties holds
			// enum keys rather than strings. A name with no matching constant makes valueOf throw
			// IllegalArgumentException.
			p.put(PerformanceOption.valueOf(((Text)l.get(0)).getText()), ((Text)l.get(1)).getText());
		}
		return p;		
	}
	
	/**
	 * Strips the protocol prefix (everything up to the first ':').
	 * @param url
	 * @return the URL without its prefix
	 * @throws Exception
	 */
	private String parseURL(String url) throws Exception {
		// With no colon, indexOf returns -1 and substring(0) returns the URL unchanged.
		int index = url.indexOf(":");
	    url = url.substring(index+1);
	    return url;
	}
}
