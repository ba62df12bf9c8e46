package com.obbelio.locate;

import java.io.Serializable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * A location represents a location
 */
public class Location implements Serializable {
	private static final Log log = LogFactory.getLog(Location.class);

	/**
	 * The name becomes an XML element tag name, so it must be a valid XML name.
	 */
	public static class Attribute {
		String name;

		public Attribute(String aname) {
			name = aname;
		}

		public String getName() {
			return name;
		}

	}

	public static final String TAG_PREFERRED_ZOOM = "PreferredZoom";

	public static final String TAG_VALUE = "Value";

	public static final String TAG_UNIT = "Unit";

	public static final String TAG_COORD = "coord";

	public static final String TAG_X = "X";

	public static final String TAG_Y = "Y";

	public static final String TAG_LOCATION = "Location";

	public static final String DEFAULT_ZOOM = "100";

	public static final String DEFAULT_ZOOM_UNIT = "m";
	/*
	 * ================================================================
	 * pre-defined attributes
	 * ================================================================
	 */
	public static final Attribute ADDRESS = new Attribute("ADDRESS");
	public static final Attribute MUNICIPALITY = new Attribute("MUNICIPALITY");
	public static final Attribute PROVINCE = new Attribute("PROVINCE");
	public static final Attribute PAYS = new Attribute("PAYS");
	public static final Attribute POSTAL_CODE = new Attribute("POSTALCODE");

	org.w3c.dom.Document document;

	/*
	 * ================================================================
	 * builds a location from a copy of an existing element
	 * ================================================================
	 */
	public Location(org.w3c.dom.Element e) {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();

			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();
			document = documentBuilder.newDocument();
			Node root = document.importNode(e, true);
			document.appendChild(root);

		} catch (Exception ex) {
			log.error(ex);
		}
	}

	/*
	 * ================================================================
	 * hidden contructor a blank location
	 * ================================================================
	 */
	private Location() {
		try{
			
		
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
				.newInstance();
		
		
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			
			
			Node location = document.createElement(TAG_LOCATION);
			document.appendChild(location);
			Node coord = document.createElement(TAG_COORD);
			
			Node x = document.createElement(TAG_X);
			Node y = document.createElement(TAG_Y);
			x.appendChild(document.createTextNode("0"));
			y.appendChild(document.createTextNode("0"));
			coord.appendChild(x);
			coord.appendChild(y);
			Node zoom = document.createElement(TAG_PREFERRED_ZOOM);
			Node value = document.createElement(TAG_VALUE);
			value.appendChild(document.createTextNode(DEFAULT_ZOOM));
			Node unit = document.createElement(TAG_UNIT);
			unit.appendChild(document.createTextNode(DEFAULT_ZOOM_UNIT));
			zoom.appendChild(value);
			zoom.appendChild(unit);
			location.appendChild(zoom);
			location.appendChild(coord);
		}catch (Exception e){
			log.error (e);
		}
	}

	/**
	 * Create a Location with default attributes.the Location returned by this
	 * method is an example of a minimum valid location.
	 */
	public static Location create(Attribute attribute, String value, double x,
			double y, String coordsys) {

		// The minimal location: one attribute plus the point. Both land in the blank layout built
		// above.
		Location location = new Location();
		// add non optional default attributes
		location.addAttribute(attribute, value);
		// add non optional point.
		location.setPoint(x, y);
		return location;
	}

	/**
	 * add an attribute to a location, this method can be called more than once
	 * all attributes are optional.The attribute value is a String.
	 */
	public void addAttribute(Attribute attribute, String value) {
		// Each call appends a new element, even for a repeated name; getAttribute only ever reads
		// the first one.
		Element tAttribute = document.createElement(attribute.getName());

		document.getDocumentElement().appendChild(tAttribute);

		tAttribute.appendChild(document.createTextNode(value));

	}

	/**
	 * get the value of the attribute of that name.
	 * 
	 * @param name
	 * @return String
	 */

	public String getAttribute(String name) {
		// Takes the first element of that name in document order. If there is none, node is null
		// and the call throws.
		NodeList l = document.getElementsByTagName(name);
		Node node = l.item(0);
		return ((Text) node.getFirstChild()).getData();
	}

	/**
	 * set the point of this location.
	 */

	public void setPoint(double x, double y) {
		// Uses Double's string form, so -73.5 becomes "-73.5" and 0.0001 becomes "1.0E-4".
		setPoint("" + x, "" + y);
	}

	/**
	 * set the point of this location.
	 */
	public void setPoint(String x, String y) {

		// Updates the first X and Y in document order. In a blank location these are the coord
		// children, because attributes are appended after coord.
		NodeList list = document.getElementsByTagName(TAG_X);
		Node node = list.item(0);
		((Text) node.getFirstChild()).setData(x);

		list = document.getElementsByTagName(TAG_Y);
		node = list.item(0);
		((Text) node.getFirstChild()).setData(y);

	}

	/**
	 * set the preferred zoom of this location.
	 */

	public void setZoom(String value, String unit) {
		// In a blank location the first Value and Unit are the PreferredZoom children, since zoom
		// is the root's first child.
		NodeList list = document.getElementsByTagName(TAG_VALUE);
		Node node = list.item(0);
		((Text) node.getFirstChild()).setData(value);

		list = document.getElementsByTagName(TAG_UNIT);
		node = list.item(0);
		((Text) node.getFirstChild()).setData(unit);
	}

	/**
	 * get a dom20 representation of this location.
	 */
	public Document toDOM() {
		// Returns the live document, so changes made through it show up in this location.
		return document;
	}

}
