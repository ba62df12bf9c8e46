/*
 * Converts PostGIS layer settings between JDOM XML elements and the data provider, provider helper
 * and table description objects that a map layer uses. The write side builds two elements. One is
 * a connection element holding the URL with the handler protocol in front, plus the user, password
 * and properties. The other is a ServerQuery element holding the query, key columns, spatial and
 * rendition columns and the coordinate system. The read side parses those same element names back,
 * and parseURL strips the protocol prefix that the write side added. Incoming connection elements
 * are written to the debug log through toLogString, which masks password values.
 */
package com.obbelio.dp.postgis;

import com.obbelio.map.util.MIConnectionsUtils;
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
 * LayerXMLHandler used to build DataLayer, DataProvider
 * and QueryXML from XML document.
 *
 */
public class LayerXMLHandlerImpl implements LayerXMLHandler {
	
	private static Logger log = Logger.getLogger(LayerXMLHandlerImpl.class);
	
	/**
	 * Prepended to the helper URL when a connection is written; parseURL later drops everything up
	 * to the first colon, so "postgis:jdbc:x" reads back as "jdbc:x".
	 */
	private static final String HANDLER_PROTOCOL = "postgis:"; //$NON-NLS-1$
	
	
	/**
	 * Gets the layer's provider reference and that reference's helper, then delegates to the
	 * two-argument overload.
	 */
	public Element createConnectionElement(DataLayer dataLayer) throws Exception {
		DataProviderRef ref = dataLayer.getDataProviderRef();
		return createConnectionElement(ref, ref.getDataProviderHelper());
	}
	
	@Override
	public Element createConnectionElement(DataProviderRef dataProviderRef,
			DataProviderHelper dataProviderHelper) throws Exception {
				
			// The cast needs a PostGIS helper; any other helper type fails here with a
			// ClassCastException before any element is built.
			PostGISDataProviderHelper helper = (PostGISDataProviderHelper)dataProviderHelper;
				
			return MapCommonElements.createConnection(
					HANDLER_PROTOCOL + helper.getURL(), helper
							.getUser(), helper.getPassword(),
					helper.getConnectionProperties());
	
	}

	public DataProvider createDataProvider(Element element) throws Exception {
		if (log.isDebugEnabled())
			log.debug(toLogString(element));

		// The Url element is required: its first content node is read as text, so a missing Url,
		// or one whose first child is not text, ends in an exception.
		Element elem = element.getChild("Url");

		List list = elem.getContent();

		String url = ((Text) list.get(0)).getText();

		url = parseURL(url);
		
		String username = null;
		String password = null;
		String driver = null;
		Properties connProps = null;
		// Each child of PropertySet becomes one connection property keyed by its Name attribute;
		// connProps stays null when there is no PropertySet.
		elem = element.getChild("PropertySet");

		if (elem != null) {
			connProps = new Properties();
			list = elem.getContent();
			for (int i = 0; i < list.size(); ++i) {
				elem = (Element) list.get(i);
				String name = elem.getAttributeValue("Name");
				String value = elem.getAttributeValue("Value");
				connProps.setProperty(name, value);
			}
		}

		// Username and Password are optional and stay null when absent.
		elem = element.getChild("Username");
			if (elem != null) {
				list = elem.getContent();
				username = ((Text) list.get(0)).getText();
			}
		
		elem = element.getChild("Password");
		if (elem != null) {
			list = elem.getContent();
			password = ((Text) list.get(0)).getText();
		}
		
		return new DataProviderImpl(url, username, password, connProps);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createDataProviderHelper(org.jdom.Element)
	 */
	@Override
	public DataProviderHelper createDataProviderHelper(Element element)
			throws Exception {
		if (log.isDebugEnabled())
			log.debug(toLogString(element));
		
		// Converts the element to a W3C DOM so that elements can be found by tag name anywhere
		// beneath the root, in document order.
		DOMOutputter outputter = new DOMOutputter();
		org.w3c.dom.Element elem = outputter.output(element);
		NodeList nlURL = elem.getElementsByTagName("Url");
		Node nURL = nlURL.item(0);
		org.w3c.dom.Text tUrl = (org.w3c.dom.Text) nURL.getChildNodes().item(0);
		
		String url = parseURL(tUrl.getNodeValue());
		// Property elements are read by position, not by Name: the first gives the user, the
		// second the password and the third the driver, each taken from the text of its Value
		// attribute.
		NodeList nlProperty = elem.getElementsByTagName("Property");
		Node nUser = nlProperty.item(0);
		Node nName = null;
		org.w3c.dom.Text tName = null;
		String user = null;
		if (nUser != null) {
			nName = nUser.getAttributes().getNamedItem("Value");
			tName = (org.w3c.dom.Text) nName.getChildNodes()
					.item(0);
			user = tName.getNodeValue();
		}
		
		Node nPassword = nlProperty.item(1);
		// When a password is present, the helper is built directly from the element; otherwise the
		// URL may name a pooled connection whose settings are looked up instead.
		if (nPassword != null) {
			nName = nPassword.getAttributes().getNamedItem("Value");
			tName = (org.w3c.dom.Text) nName.getChildNodes().item(0);
			String password = tName.getNodeValue();
			
			Node nDriver = nlProperty.item(2);
			nName = nDriver.getAttributes().getNamedItem("Value");
			tName = (org.w3c.dom.Text) nName.getChildNodes().item(0);
			String driver = tName.getNodeValue();

			return new PostGISDataProviderHelper(url, user, password, driver);
		}
		
		// For "jdbc:mipool:abc" the pool name is "abc", and the url, user, password and driver
		// come from the properties registered under that name.
		if (url.startsWith("jdbc:mipool:")){
			String miName = url.substring("jdbc:mipool:".length());

			Properties connectionProperties = MIConnectionsUtils.getMIConnectionsUtils().getProperties(miName);
			return new PostGISDataProviderHelper(
						connectionProperties.getProperty("url"),
						connectionProperties.getProperty("user"),
						connectionProperties.getProperty("password"),
						connectionProperties.getProperty("driver"));
		}
		// Returns null when there is no second Property and the URL is not a pooled-connection
		// URL.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createQueryElement(com.zalberio.dp.TableDescHelper)
	 */
	@Override
	public Element createQueryElement(TableDescHelper tableDescHelper)
			throws Exception {
		
		// Child elements are added in a fixed order; the reader matches them by name, so their
		// order does not matter when parsing.
		PostGISTableDescHelper helper = (PostGISTableDescHelper) tableDescHelper;
		Element element = new Element("ServerQuery");

		buildElement("query", helper.getQuery(), element); //$NON-NLS-1$
		buildPrimaryKeyElement(helper.getPrimaryKeyColumns(), element);
		buildElement("spatialColumn", helper.getSpatialColumn(), element); //$NON-NLS-1$
		buildElement("renditionColumn", helper.getRenditionColumn(), element); //$NON-NLS-1$
		// A null rendition type becomes the string "null", which buildElement skips, so no
		// renditionType element is written; a set type is written as its integer value.
		if (helper.getRenditionType() != null) {
			buildElement("renditionType", helper.getRenditionType().intValue()
					+ "", element); //$NON-NLS-1$
		} else {
			buildElement("renditionType", helper.getRenditionType()
					+ "", element); //$NON-NLS-1$
		}
		buildElement("labelRenditionColumn", helper.getLabelRenditionColumn(), element); //$NON-NLS-1$
		if (helper.getLabelRenditionColumnType() != null) {
			buildElement("labelRenditionType",
					helper.getLabelRenditionColumnType().intValue() + "", //$NON-NLS-1$
					element);
		} else {
			buildElement("labelRenditionType",
					helper.getLabelRenditionColumnType()
					+ "", //$NON-NLS-1$
					element);
		}
		// The coordinate system is stored as its MapBasic string and read back with
		// CoordSys.createFromMapBasic.
		buildElement("coordSys", helper.getCoordSys().createMapBasicString(), //$NON-NLS-1$
				element);

		
		
		return element;
	}

	public Element createQueryElement(DataLayer dataLayer) throws Exception {
		return createQueryElement(dataLayer.getTableDescHelper());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalberio.xmlprot.mxtj.layerxmlhandlers.LayerXMLHandler#createTableDescHelper(org.jdom.Element)
	 */
	@Override
	public TableDescHelper createTableDescHelper(Element element)
			throws Exception {
		if (log.isDebugEnabled())
			log.debug(new XMLOutputter("", true).outputString(element));
	
		String query = null;
		String[] primaryKeyColumns = null;
		String spatialColumn = null;
		String renditionColumn = null;
		// Both rendition types default to none and every other field to null, so any element
		// missing from the XML leaves its default in place.
		RenditionType renditionType = RenditionType.none;
		String labelRenditionColumn = null;
		RenditionType labelRenditionType = RenditionType.none;
		CoordSys coordSys = null;

		// Without a ServerQuery child the loop runs over this empty list, and the helper gets only
		// the defaults.
		List listElement = new LinkedList();
		List list = null;

		Element elem = element.getChild("ServerQuery");
		if (elem != null) {
			listElement = elem.getContent();
		}

		for (Iterator it = listElement.iterator(); it.hasNext();) {
			
			elem = (Element)it.next();

			// Each child is matched by name; unrecognised names are ignored, and a repeated name
			// overwrites the earlier value.
			if (elem.getName().equals("query")) {
				list = elem.getContent();
				query = ((Text) list.get(0)).getText();
			} else if (elem.getName().equals("primaryKeyColumns")) { //$NON-NLS-1$
				primaryKeyColumns = buildPrimaryKeyArray(elem);
			} else if (elem.getName().equals("spatialColumn")) { //$NON-NLS-1$
				list = elem.getContent();
				spatialColumn = ((Text) list.get(0)).getText();
			} else if (elem.getName().equals("renditionColumn")) { //$NON-NLS-1$
				list = elem.getContent();
				renditionColumn = ((Text) list.get(0)).getText();
			} else if (elem.getName().equals("renditionType")) { //$NON-NLS-1$
				list = elem.getContent();
				String type = ((Text) list.get(0)).getText();
				// The text must parse as an integer, so a non-numeric value throws
				// NumberFormatException.
				renditionType = RenditionType.getRenditionType(Integer.parseInt(type));
			} else if (elem.getName().equals("labelRenditionColumn")) { //$NON-NLS-1$
				list = elem.getContent();
				labelRenditionColumn = ((Text) list.get(0)).getText();
			} else if (elem.getName().equals("labelRenditionType")) { //$NON-NLS-1$
				list = elem.getContent();
				String type = ((Text) list.get(0)).getText();
				labelRenditionType = RenditionType.getRenditionType(Integer.parseInt(type));
			} else if (elem.getName().equals("coordSys")) { //$NON-NLS-1$
				list = elem.getContent();
				String mapBasicString = ((Text) list.get(0)).getText();
				coordSys = CoordSys.createFromMapBasic(mapBasicString);
			}

		}
		return new PostGISTableDescHelper(query, primaryKeyColumns, spatialColumn, renditionColumn, renditionType, 
				labelRenditionColumn, labelRenditionType, coordSys);
	}

	/*
	 * BUILDERS
	 */
	// build a simple element
	private void buildElement(String key, String value, Element element)
			throws Exception {
		// Null values and the literal string "null" are both skipped, so no element is written for
		// them.
		if (value != null && !value.equals("null")) { //$NON-NLS-1$
			List content = new LinkedList();
			Element elem = new Element(key);
			content.add(new Text(value));
			elem.setContent(content);
			element.addContent(elem);
		}
	}

	// build the primary key element
	private void buildPrimaryKeyElement(String[] primaryKeyColumns,
			Element element) throws Exception {
		
		// The primaryKeyColumns element is always added, even when the array is empty, with one
		// column child per key in array order.
		Element primaryKey = new Element("primaryKeyColumns"); //$NON-NLS-1$
		List content = new LinkedList();
		for (int i = 0; i < primaryKeyColumns.length; i++) {
			content = new LinkedList();
			Element elem = new Element("column"); //$NON-NLS-1$
			content.add(new Text(primaryKeyColumns[i]));
			elem.setContent(content);
			primaryKey.addContent(elem);
		}
		element.addContent(primaryKey);

	}

	// build the String array for primary keys
	private String[] buildPrimaryKeyArray(Element elem) throws Exception {
		
		List list = null;
		list = elem.getContent();

		// Reverses buildPrimaryKeyElement: every content node must be an element whose first child
		// is text, and the array keeps their order.
		String[] keys = new String[list.size()];

		for (int i = 0; i < list.size(); i++) {
			Element e = (Element) list.get(i);
			List l = e.getContent();
			keys[i] = ((Text) l.get(0)).getText();
		}
		return keys;
	}

	/**
	 * Drops everything up to and including the first colon; with no colon, indexOf gives -1 and
	 * substring(0) returns the string unchanged.
	 */
	private String parseURL(String url) throws Exception {
		int index = url.indexOf(":");
		url = url.substring(index+1);
		return url;
	}

	// renders a connection element for the log with its passwords masked
	private String toLogString(Element element) {
		if (element == null) {
			return "null";
		}
		// Works on a clone so that the caller's element is left unmodified.
		Element copy = (Element) element.clone();
		copy.removeChild("Password");
		Element propertySet = copy.getChild("PropertySet");
		if (propertySet != null) {
			for (Object child : propertySet.getChildren()) {
				Element property = (Element) child;
				// Property names are compared case-insensitively, so "Password" and "PASSWORD" are
				// masked too.
				if ("password".equalsIgnoreCase(property.getAttributeValue("Name"))) {
					property.setAttribute("Value", "****");
				}
			}
		}
		return new XMLOutputter("", true).outputString(copy);
	}

}
