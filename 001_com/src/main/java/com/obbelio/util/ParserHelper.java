package com.obbelio.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Holds one SAX, DOM and transformer factory per instance; every call on the same instance reuses
 * them, so settings changed on a factory by one method stay in effect for the others.
 */
public class ParserHelper
{
	/**
	 * Standard SAX2 property for registering a LexicalHandler, which receives comment, CDATA and
	 * DTD events that a plain DefaultHandler never gets.
	 */
	private static final String LEXICAL_HANDLER_PROPERTY_NAME = "http://xml.org/sax/properties/lexical-handler";

	private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	private DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
	private TransformerFactory transformerFactory = TransformerFactory.newInstance();

	/**
	 * Envelope codes accepted by createDocument; any other value makes it throw.
	 */
	public static final int QUERY_ENVELOPPE = 1;
	public static final int QUERY_ENVELOPPE_NEW = 2;
	public static final int DATA_ENVELOPPE = 3;
	public static final int XML_DB_ENVELOPPE = 4;

	/**
	 * The query templates differ only in the isNew flag; the model is later appended inside their
	 * inner Model element, not under Query.
	 */
	private static final String TEMPLATE_queryEnveloppe = "<Query><Model isNew='false'></Model></Query>";
	private static final String TEMPLATE_queryEnveloppe_isNew = "<Query><Model isNew='true'></Model></Query>";
	private static final String TEMPLATE_dataEnveloppe = "<Data></Data>";
	private static final String TEMPLATE_xmlDbEnveloppe = "<XmlDb></XmlDb>";


	/**
	 * Keeps the parsers from resolving external entities and DTDs.
	 */
	public ParserHelper()
	{
		// Within one try block, the first unsupported feature skips the calls after it. The SAX
		// and DOM factories use separate blocks so a failure on one does not leave the other
		// unconfigured.
		try
		{
			saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// features not supported by this parser
		}
		try
		{
			domBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		}
		catch (Exception e)
		{
			// features not supported by this builder
		}
	}

	/**
	 * @param source
	 *        the XML content
	 * @param handler
	 *        SAX DefaultHandler
	 * @throws SAXException
	 *         the sax exception
	 * @throws ParserConfigurationException
	 *         the parser configuration exception
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 */
	public void parse(String source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException
	{
		StringReader sr = new StringReader(source);
		try
		{
		  parse(new InputSource(sr), handler);
		}
	  finally
		{
	    sr.close();
		}
	}

	/**
	 * Parse.
	 *
	 * @param source
	 *        the XML content
	 * @param handler
	 *        SAX DefaultHandler
	 * @throws SAXException
	 *         the sAX exception
	 * @throws ParserConfigurationException
	 *         the parser configuration exception
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 */
	public void parse(InputStream source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException
	{
	  parse(new InputSource(source), handler);
	}

	/**
	 * Parse.
	 *
	 * @param source
	 *        the XML content
	 * @param handler
	 *        SAX DefaultHandler
	 * @throws SAXException
	 *         the sAX exception
	 * @throws ParserConfigurationException
	 *         the parser configuration exception
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 */
	public void parse(InputSource source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException
	{
		// A new parser on each call, so the lexical-handler property set below applies to this
		// parse only.
		SAXParser saxParser = saxParserFactory.newSAXParser();

    // Only handlers that also implement LexicalHandler are registered for lexical events; others
    // get the usual content callbacks only.
    if (handler instanceof LexicalHandler) saxParser.setProperty(LEXICAL_HANDLER_PROPERTY_NAME, handler);

    saxParser.parse(source, handler);
	}

	/**
	 * Get a W3C Document from a given XML string.
	 *
	 * @param source
	 *        the XML content
	 * @return DOM representation if possible
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 * @throws ParserConfigurationException
	 *         the parser configuration exception
	 * @throws SAXException
	 *         the sAX exception
	 */
	public Document getDOM(String source) throws IOException, ParserConfigurationException, SAXException
	{
		StringReader sr = new StringReader(source);
		try
		{
  		// This setting is made on the shared factory, so it stays on for every later builder it
  		// creates, including getDOM(File).
  		domBuilderFactory.setIgnoringElementContentWhitespace(true);
      DocumentBuilder builder = domBuilderFactory.newDocumentBuilder();
  		return builder.parse(new InputSource(sr));
		}
		finally
		{
		  sr.close();
		}
	}

	/**
	 * Get W3C Document from a given XML file.
	 *
	 * @param xmlFile
	 *		XML file
	 * @return DOM representation if possible
	 * @throws Exception
	 *			Cannot parse XML
	 */
	public Document getDOM(File xmlFile) throws Exception
	{
		domBuilderFactory.setIgnoringElementContentWhitespace(true);
		DocumentBuilder builder = domBuilderFactory.newDocumentBuilder();
		return builder.parse(xmlFile);
	}

	/**
	 * Gets the xML string.
	 *
	 * @param document
	 *			content to transform
	 * @return the xML string representation
	 * @throws TransformerConfigurationException
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 * @throws TransformerException
	 */
	public String getXMLString(Node document) throws TransformerConfigurationException, IOException, TransformerException
	{
		StringWriter sw = new StringWriter();
		try
		{
		  Transformer transformer = transformerFactory.newTransformer();
		  // With no stylesheet this is an identity copy of the node, written with the
		  // transformer's default output properties.
		  transformer.transform(new DOMSource(document), new StreamResult(sw));
		  return sw.toString();
		}
		finally
		{
		  sw.close();
		}
	}

	/**
	 * Gets the nodes by tag name.
	 *
	 * @param node
	 *        the node to search (children only)
	 * @param nodeName
	 *        the node name to find
	 * @return NodeList object containing every child node with tagname name
	 * @throws Exception
	 *         the exception
	 */
	public NodeList getNodesByTagName(Node node, String nodeName) throws Exception
	{
		// Only direct children are searched, not deeper descendants.
		NodeList nodeList = node.getChildNodes();

		// Returns null, not an empty list, when node has no children. When children exist but none
		// match, an empty list is returned instead.
		if (nodeList == null || nodeList.getLength() <= 0)
			return null;
		else
		{
			Node childNode = null;
			String name = null;
			int length = 0;

			// Matches are deep-copied into a separate document under a shallow copy of node.
			// Editing the returned nodes therefore never changes the original tree.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			Document document = builder.newDocument();
			document.appendChild(document.importNode(node, false));

			Node rootNode = document.getDocumentElement();

			length = nodeList.getLength();

			for (int i=0; i<length; i++)
			{
				childNode = nodeList.item(i);
				// Matching is by local name, or by node name for nodes without a local name.
				name = childNode.getLocalName();
				if (name == null)
					name = childNode.getNodeName();

				if ((name != null) && (name.equals(nodeName)))
					rootNode.appendChild(document.importNode(childNode, true));
			}

			return rootNode.getChildNodes();
		}
	}

	/**
	 * Gets the xML attribute value.
	 *
	 * @param node
	 *        the node
	 * @param name
	 *        the name
	 * @return the xML attribute value
	 */
	public String getXMLAttributeValue(Node node, String name)
	{
		String value = null;
		// getAttributes is null for non-element nodes, so those yield null, just as a missing
		// attribute does.
		NamedNodeMap nodeMap = node.getAttributes();

		if (nodeMap != null)
		{
			Node attributeNode = nodeMap.getNamedItem(name);

			if (attributeNode != null)
				value = attributeNode.getNodeValue();
		}

		return value;
	}

	/**
	 * Gets the transformation.
	 *
	 * @param xmlData
	 *        the XML content
	 * @param xslFile
	 *        the xsl file
	 * @return the transformation
	 * @throws TransformerConfigurationException
	 *         the transformer configuration exception
	 * @throws IOException
	 *         Signals that an I/O exception has occurred.
	 * @throws TransformerException
	 *         the transformer exception
	 */
	public String getTransformation(String xmlData, File xslFile) throws TransformerConfigurationException, IOException, TransformerException
	{
		StringWriter sw = new StringWriter();
		try
		{
		  StringReader sr = new StringReader(xmlData);
		  Source xmlSource = new StreamSource(sr);
		  Source xsl = new StreamSource(xslFile);

		  Transformer transformer = transformerFactory.newTransformer(xsl);

		  transformer.transform(xmlSource, new StreamResult(sw));

		  return sw.toString();
		}
		finally
		{
		  sw.close();
		}
	}

	/**
	 * Sets the attribute value.
	 *
	 * @param node
	 *        the node to update
	 * @param propertyName
	 *        the property name
	 * @param propertyValue
	 *        the property value
	 * @throws Exception
	 *         the exception
	 */
	public void setAttributeValue(Node node, String propertyName, String propertyValue)throws Exception
	{
		// node must be an Element. A missing attribute is created through the Element cast; an
		// existing one has its value replaced in place.
		NamedNodeMap nnm = node.getAttributes();
		Node property = nnm.getNamedItem(propertyName);

		if (property == null)
		{
			Element elem = (Element)node;
			elem.setAttribute(propertyName,propertyValue);
		}
		else
		{
			property.setNodeValue(propertyValue);
		}
	}

	/**
	 * Clear value.
	 *
	 * @param node
	 *        the node
	 * @param nodeName
	 *        the node name
	 */
	public void clearValue(Node node, String nodeName)
	{
		NodeList nList = node.getChildNodes();
		for (int i = 0; i < nList.getLength(); i++)
		{
			// Only the first child of each matching child element is removed, so text split over
			// several nodes keeps the rest.
			if(	nList.item(i).getNodeName().equals(nodeName) && nList.item(i).getFirstChild() != null	)
			{
				nList.item(i).removeChild(nList.item(i).getFirstChild());
			}
		}
	}

	/**
	 * Update node value.
	 *
	 * @param doc
	 *            the XML document
	 * @param nodeName
	 *            the node name to update
	 * @param nodeValue
	 *            the node value
	 */
	public void updateNodeValue(Document doc, String nodeName, String nodeValue)
	{
		Text tValue = doc.createTextNode(nodeValue);
		// Only the first element named nodeName anywhere in the document is updated, and at least
		// one must exist. Its first child is replaced whatever its type; an empty element gets the
		// text appended.
		NodeList nList = doc.getElementsByTagName(nodeName);
		Element elem = (Element)nList.item(0);
		NodeList nlStyleText = elem.getChildNodes();
		Node node = nlStyleText.item(0);
		if(node != null)
		{
			elem.replaceChild(tValue,node);
		}
		else
		{
			elem.appendChild(tValue);
		}
	}

	/**
	 * Creates a new envelope (document) depending on the selected wrapper (see defines).
	 *
	 * @param documentType
	 *           type of enveloppe to create
	 * @return Document with the newly created empty enveloppe
	 * @throws Exception
	 *           Unsupported operation
	 */
	public Document createDocument(int documentType) throws Exception
	{
		// For the data and XmlDb types the empty model becomes an empty Model element. A query
		// template already holds its empty Model, which is the whole envelope.
		if (documentType == QUERY_ENVELOPPE || documentType == QUERY_ENVELOPPE_NEW)
			return getDOM(documentType == QUERY_ENVELOPPE ? TEMPLATE_queryEnveloppe : TEMPLATE_queryEnveloppe_isNew);
		return createDocument(documentType, "");
	}

	/**
	 * Creates a new envelope (document) depending on the selected wrapper including the model given as parameter.
	 *
	 * @param documentType
	 *           type of enveloppe to create
	 * @param xmlModel
	 *           model to include in the newly created enveloppe
	 * @return Document with the newly created filled enveloppe
	 * @throws Exception
	 *           Unsupported operation
	 */
	public Document createDocument(int documentType, String xmlModel) throws Exception
	{
		Document model;

		// Data and XmlDb models are wrapped in a Model element. A string containing "Model"
		// anywhere is parsed as is. A string starting with an XML declaration is wrapped through
		// the DOM, because the declaration cannot sit inside an element. Anything else is wrapped
		// as text, e.g. "<A/>" becomes "<Model><A/></Model>". Query types parse the string
		// unchanged.
		if (documentType == DATA_ENVELOPPE || documentType == XML_DB_ENVELOPPE)
			if (xmlModel.indexOf("Model") != -1)
				;
			else
				if (xmlModel.toLowerCase().startsWith("<?xml version"))
				{
					Document submodel = getDOM(xmlModel);
					model = getDOM("<Model/>");
					// Nodes cannot be appended to another document without being imported first.
					Node node = model.importNode(submodel.getDocumentElement(), true);
					model.getDocumentElement().appendChild(node);
					return createDocument(documentType, model);
				}
				else
					xmlModel = "<Model>" + xmlModel + "</Model>";

		model = getDOM(xmlModel);

		return createDocument(documentType, model);
	}

	/**
	 * Creates a new envelope (document) depending on the selected wrapper including the model given as parameter.
	 *
	 * @param documentType
	 *           type of enveloppe to create
	 * @param xmlModel
	 *           model to include in the newly created enveloppe
	 * @return Document with the newly created filled enveloppe
	 * @throws Exception
	 *           Unsupported operation
	 */
	public Document createDocument(int documentType, Document xmlModel) throws Exception
	{
		// import model given and append it to wrapper
		Node model = xmlModel.getDocumentElement();

		Document dom;

		switch (documentType)
		{
			case QUERY_ENVELOPPE:
				dom = getDOM(TEMPLATE_queryEnveloppe);
				break;
			case QUERY_ENVELOPPE_NEW:
				dom = getDOM(TEMPLATE_queryEnveloppe_isNew);
				break;
			case DATA_ENVELOPPE:
				dom = getDOM(TEMPLATE_dataEnveloppe);
				break;
			case XML_DB_ENVELOPPE:
				dom = getDOM(TEMPLATE_xmlDbEnveloppe);
				break;
			default:
				throw new Exception("Only query enveloppe and data enveloppe are supported");
		}

		// Imported into the envelope's document before appending, for the same reason.
		model = dom.importNode(model, true);

		// append model to enveloppe
		if (documentType == DATA_ENVELOPPE || documentType == XML_DB_ENVELOPPE)
			dom.getDocumentElement().appendChild(model);
		else
			dom.getDocumentElement().getFirstChild().appendChild(model);

		return dom;
	}
}
