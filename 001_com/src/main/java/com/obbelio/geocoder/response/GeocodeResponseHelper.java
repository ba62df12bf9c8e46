/*
 * Builds GeocodeResponse DOM documents in two ways. The no-argument getDocument serializes the
 * state set through the setters (SrsName, the address count and each GeocodedAddress's own XML
 * fragment) as text and parses it with XMLHelper. The paged getDocument copies GeocodedAddress
 * elements whose id falls in a range from an existing document into a new one. Callers set the
 * fields before calling the first form; the second uses none of them.
 */
package com.obbelio.geocoder.response;

import com.obbelio.geocoder.XMLHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is a helper class to generate the XML of a GeocodeResponse
 * object
 */
public class GeocodeResponseHelper
{
	private final static Log log = LogFactory.getLog(GeocodeResponseHelper.class);
	/**
	 * Each entry is cast to GeocodedAddress when the document is built, and the getter hands out
	 * this same list, so callers can fill it in place.
	 */
	private List geocodedAddressList = new ArrayList();
	/**
	 * Written verbatim into the numberOfAddresses attribute; stays -1 unless set, and is never
	 * derived from the list size.
	 */
	private int numberOfAddresses = -1;
	private String srsName = "";

	public GeocodeResponseHelper()
	{
	}
	/**
	 * The result is only as well-formed as srsName and each toXMLString fragment, since they are
	 * concatenated unescaped before parsing.
	 */
	public Document getDocument() throws Exception
	{
		Document doc = null;

		StringBuffer sb = new StringBuffer();

		sb.append("<GeocodeResponse>");
		sb.append("<SrsName>" + this.srsName + "</SrsName>");
		sb.append("<GeocodeResponseList numberOfAddresses=\"" + this.numberOfAddresses + "\">");
		// Fragments follow list order; an empty list yields an empty GeocodeResponseList.
		for (int i = 0; i < geocodedAddressList.size(); i++)
		{
			GeocodedAddress ga = (GeocodedAddress) geocodedAddressList.get(i);
			sb.append(ga.toXMLString());
		}
		sb.append("</GeocodeResponseList>");
		sb.append("</GeocodeResponse>");

		String xml = sb.toString();
		XMLHelper parser = new XMLHelper();
		doc = parser.getDOM(xml);

		return doc;
	}

	public static void main(String args[])
	{
		try
		{
			GeocodeResponseHelper rs = new GeocodeResponseHelper();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.newDocumentBuilder();
			// Pages the file's addresses, keeping ids 0 to 4, and writes the result out.
			Document document = factory.newDocumentBuilder().parse(new File("c:/test.xml"));
			Document doc = rs.getDocument(0, 5, document);
			XMLHelper.writeXMLFile(doc, new File("c:\\test2.xml"));
		}
		catch (Exception e)
		{
			log.error(e);
		}
	}
	/**
	 * The source document is left unchanged; matches are searched at any depth in document order,
	 * and a missing or non-numeric id throws NumberFormatException.
	 */
	public Document getDocument(int firstID, int numberRecord, Document doc) throws Exception
	{
		org.w3c.dom.Element el;
		GeocodedAddress gecodedAddress = new GeocodedAddress();
		StringBuffer sb = new StringBuffer();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.newDocumentBuilder();
		Document document = factory.newDocumentBuilder().newDocument();
		el = document.createElement("GeocodeResponse");
		document.appendChild(el);
		NodeList nl = doc.getElementsByTagName("GeocodedAddress");
		Element element;
		// copy the addresses whose id lies in [firstID, firstID + numberRecord)
		for (int c = 0; c < nl.getLength(); c++)
		{
			element = (Element) nl.item(c);
			int id = Integer.parseInt(element.getAttribute("id"));
			// Half-open range: firstID 10 with numberRecord 5 keeps ids 10 to 14 and drops 15.
			if (id >= firstID && id < firstID + numberRecord)
			{
				// importNode is needed because a node from another document cannot be appended
				// directly; true copies the whole subtree.
				el.appendChild(el.getOwnerDocument().importNode(element, true));
			}
		}
		return document;
	}
	public int getNumberOfAddresses()
	{
		return numberOfAddresses;
	}
	public void setNumberOfAddresses(int numberOfAddresses)
	{
		this.numberOfAddresses = numberOfAddresses;
	}
	public String getSrsName()
	{
		return srsName;
	}
	public void setSrsName(String srsName)
	{
		this.srsName = srsName;
	}
	public List getGeocodedAddressList()
	{
		return geocodedAddressList;
	}
	public void setGeocodedAddressList(List geocodedAddressList)
	{
		this.geocodedAddressList = geocodedAddressList;
	}
}
