package com.obbelio.locate;

import java.util.LinkedList;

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
 * A location set
 */
public class LocationSet {
	private static final Log log = LogFactory.getLog(LocationSet.class);

	Document document;

	/*
	 * ================================================================
	 * internal constructor
	 * ================================================================
	 */
	LocationSet() {
		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			
			
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			document = documentBuilder.newDocument();
			Node set = document.createElement("LocationSet");
			document.appendChild(set);
		} catch (Exception e){
			log.error (e);
		}
	}
	/**
	 * Matches on exact, case-sensitive text. A location without attribute2 does not match. Returns
	 * a copy, or null when nothing matches.
	 */
	public Location getLocationByAttributes(
			Location.Attribute attribute1, String value1,
			Location.Attribute attribute2, String value2) {
		LinkedList list = new LinkedList();

		NodeList l = document.getElementsByTagName(attribute1.getName());

		for (int i = 0; i < l.getLength(); i++) {
			Node node = l.item(i);
			if (value1.equals(((Text) node.getFirstChild()).getData())) {
				// got one location that has a matching attribute
				Element location = (Element) node.getParentNode();
				NodeList m = location.getElementsByTagName(attribute2.getName());

				if (m.getLength() > 0 && value2.equals(((Text) m.item(0).getFirstChild()).getData())) {
					// the second attribute matches too, return a copy
					return new Location(location);
				}

			}
		}

		return null;
	}

	/**
	 * Each call appends another Rule element, so calling it twice records two names.
	 */
	public void setRule(String rule) {
		Element eRule = document.createElement("Rule");
		eRule.setAttribute("name", rule);
		document.getDocumentElement().appendChild(eRule);
	}

	/**
	 * Imports a deep copy, so the passed Location stays independent. The copy goes under the
	 * root's first child, not under the root.
	 */
	public void addLocation(Location location) {

		document
				.getDocumentElement()
				.getFirstChild()
				.appendChild(
						document.importNode(location.toDOM()
								.getDocumentElement(), true));

	}

	/**
	 * Matches the same way as getLocationByAttributes and detaches the matching parent element
	 * from its own parent.
	 */
	public void removeLocationByAttributes(
			Location.Attribute attribute1, String value1,
			Location.Attribute attribute2, String value2) {
		
		NodeList l = document
				.getElementsByTagName(attribute1.getName());

		

		for (int i = 0; i < l.getLength(); i++) {
			Node node = l.item(i);
			if (value1.equals(((Text) node.getFirstChild()).getData())) {
				// got one location that has a matching attribute
				Element location = (Element) node.getParentNode();
				NodeList m = location.getElementsByTagName(attribute2.getName());

				if (m.getLength() > 0 && value2.equals(((Text) m.item(0).getFirstChild()).getData())) {
					// the second attribute matches too, remove the location
					Node root =location.getParentNode();
					root.removeChild(location);
					i--;
				}

			}
		}

	}

	/**
	 * Counts every Location element at any depth in the set.
	 */
	public int size (){

		NodeList l = document
				.getElementsByTagName(Location.TAG_LOCATION);
		
			
		return l.getLength();
	}
	

	/**
	 * get a dom20 representation of this location set.
	 */
	public Document toDOM() {
		return document;
	}

}
