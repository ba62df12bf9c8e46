/*
 * Wraps JAXP parsing, DOM building and XSLT serialisation, and assembles Query, Data and XmlDb
 * envelope documents around a model. The SAX, DOM and transformer factories are per-instance
 * fields that the parse calls reconfigure before creating a parser or builder, so callers of one
 * instance share that factory state. The string and stream parse overloads funnel into the
 * InputSource overload. Envelope creation runs from createDocument(int) through the String
 * overload, which wraps or parses the model text, to the Document overload, which copies the model
 * into a parsed template.
 */
package com.obbelio.geocoder;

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
import javax.xml.transform.OutputKeys;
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

public class XMLHelper {

	private static final String LEXICAL_HANDLER_PROPERTY_NAME = "http://xml.org/sax/properties/lexical-handler";
	
	private SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
	private DocumentBuilderFactory domBuilderFactory = DocumentBuilderFactory.newInstance();
	private TransformerFactory transformerFactory = TransformerFactory.newInstance();
	
	/**
	 * Type codes accepted by the createDocument overloads; each selects one of the templates
	 * below.
	 */
	public static final int QUERY_ENVELOPPE = 1;
	public static final int QUERY_ENVELOPPE_NEW = 2;
	public static final int DATA_ENVELOPPE = 3;
	public static final int XML_DB_ENVELOPPE = 4;
	
	/**
	 * The templates hold no whitespace between tags, so the Model element is the Query root's
	 * first child, which createDocument(int, Document) relies on.
	 */
	private static final String TEMPLATE_queryEnveloppe = "<Query><Model isNew='false'></Model></Query>";
	private static final String TEMPLATE_queryEnveloppe_isNew = "<Query><Model isNew='true'></Model></Query>";
	private static final String TEMPLATE_dataEnveloppe = "<Data></Data>";
	private static final String TEMPLATE_xmlDbEnveloppe = "<XmlDb></XmlDb>";
	/*
	 * Parse XML
	 */
	public void parse(String source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException {
		
		// The reader is closed in finally even when parsing throws.
		StringReader sr = new StringReader(source);		
		try {
			parse(new InputSource(sr), handler);
		} 
		finally{			
			sr.close();
		}
	}
	
	public void parse(InputStream source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException {
		parse(new InputSource(source), handler);
	}
	
	public void parse(InputSource source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException {

		// do not resolve external entities
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// The parser is created after the features are set so it takes them up; the features are
		// set again on every call.
		SAXParser saxParser = saxParserFactory.newSAXParser();
		// A handler that also implements LexicalHandler is registered for lexical events such as
		// comments and CDATA boundaries, which a plain DefaultHandler does not receive.
		if(handler instanceof LexicalHandler){
			saxParser.setProperty (LEXICAL_HANDLER_PROPERTY_NAME, handler);
		}

		saxParser.parse(source, handler);
		
	}
	
	/*
	 * Utility functions
	 */	
	
	public Document getDOM(String source) throws IOException, ParserConfigurationException, SAXException {		
		StringReader sr = new StringReader(source);
		try {
		    /*
		     * SKIP WHITESPACE IN ELEMENT CONTENT
		     */
		    domBuilderFactory.setIgnoringElementContentWhitespace(true);             
		    domBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    domBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The builder is made after the factory is configured so it inherits the whitespace
			// and entity settings.
			DocumentBuilder builder = domBuilderFactory.newDocumentBuilder();
			return builder.parse(new InputSource(sr));			
		} finally {
			sr.close();
		}	
	}

	public Document getDOM(File xmlFile) throws Exception {
        /*
         * SKIP WHITESPACE IN ELEMENT CONTENT
         */
        domBuilderFactory.setIgnoringElementContentWhitespace(true);             
        domBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        domBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder builder = domBuilderFactory.newDocumentBuilder();
        // Same configuration as the String overload; the parser opens and reads the file itself.
        return builder.parse(xmlFile);
	} 
	
	public String getXMLString(Node document) throws TransformerConfigurationException, IOException, TransformerException {		
		StringWriter sw = new StringWriter();
		try {
			// A transformer with no stylesheet copies its input unchanged, so this serialises the
			// node and its subtree with default output settings.
			Transformer transformer = transformerFactory.newTransformer();
			transformer.transform(new DOMSource(document),new StreamResult(sw));
			return sw.toString();	
		} 
		finally {
			sw.close();
		}	
	}
	
	
	/**
	 * Examines only the direct children of node. Example: for <a><b/><c/><b/></a> and nodeName b
	 * the result holds two copies of b. Children that exist but don't match give an empty list,
	 * and a node with no children gives null.
	 */
	public NodeList getNodesByTagName(Node node, String nodeName) throws Exception {

		NodeList nodeList = node.getChildNodes();
		if(nodeList != null && nodeList.getLength()>0){
			Node childNode = null;
			String name = null;
			
			// A fresh factory is used here, not the configured instance field.
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document = builder.newDocument();
			// The copy holds a shallow clone of node plus deep clones of its matching direct
			// children, so the returned list is detached from the original tree. Matching is by
			// local name, or by node name for nodes without a local name.
			document.appendChild(document.importNode(node, false));			
			Node rootNode = document.getDocumentElement();			
			
			int length = nodeList.getLength();
			for(int i=0; i<length; i++) {
				childNode = nodeList.item(i);
				name = childNode.getLocalName();
				if(name == null){
					name = childNode.getNodeName();
				}
				if(name != null && name.equals(nodeName)){					
					rootNode.appendChild(document.importNode(childNode, true));
				}
			}
			
			return rootNode.getChildNodes();
		} 
		return null;
	}	
	
	public String getXMLAttributeValue(Node node, String name){
		String value = null;
		
		// Only elements have an attribute map; for other node kinds, or when the attribute is
		// absent, null is returned.
		NamedNodeMap nodeMap = node.getAttributes();
		if(nodeMap != null){
			Node attributeNode = nodeMap.getNamedItem(name);
			if(attributeNode != null){
				value = attributeNode.getNodeValue();
			}
		}
		
		return value;
	}
	
	/*
	 * Get XSL transformation
	 */	
	public String getTransformation(String xmlData, File xslFile) throws TransformerConfigurationException, IOException, TransformerException {
		
		StringWriter sw = new StringWriter();
		try {						
			StringReader sr = new StringReader(xmlData);
			Source xmlSource = new StreamSource(sr);
			Source xsl = new StreamSource(xslFile);
			// The stylesheet is read from the file and compiled on every call.
			Transformer transformer = transformerFactory.newTransformer(xsl);
			transformer.transform(xmlSource, new StreamResult(sw));
	        return sw.toString();		
		}
		finally {
			sw.close();
		}
	}

	/**
	 * Updates an existing attribute in place; when it is missing the node is cast to Element, so
	 * the node is expected to be an element.
	 */
	public void setAttributeValue(Node node, String propertyName, String propertyValue) throws Exception {		
				
				NamedNodeMap nnm = node.getAttributes();				
				Node property = nnm.getNamedItem(propertyName);
				
				if(property == null) {
					Element elem = (Element)node;
					elem.setAttribute(propertyName, propertyValue);					
				} else {
					property.setNodeValue(propertyValue);				
				}
	  }
	
	/**
	 * For each direct child whose node name equals nodeName, removes only its first child:
	 * <n>text<b/></n> becomes <n><b/></n>.
	 */
	public void clearValue(Node node,String nodeName) {
		
	    NodeList nList = node.getChildNodes();
	    for ( int i=0; i<nList.getLength(); i++ )
	    {
	        if ( nList.item(i).getNodeName().equals( nodeName ) )
	        {
	            if ( nList.item(i).getFirstChild() != null )
	            {
	                nList.item(i).removeChild( nList.item(i).getFirstChild() );
	            }
	        }
	    }
	}

	/**
	 * Works on the first element in document order with that tag name, anywhere in the document,
	 * and expects one to exist. Its first child, of whatever kind, is swapped for the new text:
	 * <Style>old</Style> becomes <Style>new</Style>.
	 */
	public void updateNodeValue(Document doc, String nodeName, String nodeValue) {
	  Text tValue = doc.createTextNode(nodeValue);
	  NodeList nList = doc.getElementsByTagName(nodeName);
	  Element elem = (Element)nList.item(0);
	  NodeList nlStyleText = elem.getChildNodes();
	  Node node = nlStyleText.item(0);
	  if (node != null) {
		  elem.replaceChild(tValue,node);
	  } else {
		  elem.appendChild(tValue);
	  }
	}
	
	
	public Document createDocument(int documentType) throws Exception{
		// A query template already holds its empty Model, which is the whole envelope.
		if (documentType == QUERY_ENVELOPPE || documentType == QUERY_ENVELOPPE_NEW)
			return getDOM(documentType == QUERY_ENVELOPPE ? TEMPLATE_queryEnveloppe : TEMPLATE_queryEnveloppe_isNew);
		// Data and XmlDb types continue with an empty model. An empty string contains neither
		// Model nor a declaration, so it becomes <Model></Model> under the envelope root.
		return createDocument(documentType, "");		
	}
	
	public Document createDocument(int documentType, String xmlModel) throws Exception{
		
		Document model;
		
		// A string containing Model anywhere, and every query model, is parsed as a complete
		// document.
		if((documentType == DATA_ENVELOPPE || documentType == XML_DB_ENVELOPPE) && xmlModel.indexOf("Model") == -1 ){
			
			// A leading XML declaration cannot sit inside an element, so such text is parsed on
			// its own and its root is copied under a new Model element.
			if(xmlModel.toLowerCase().startsWith("<?xml version")) {
				
				Document submodel = getDOM(xmlModel);
				model = getDOM("<Model/>");
				Node node = model.importNode(submodel.getDocumentElement(), true);
				model.getDocumentElement().appendChild(node);

			} else {
				// Text concatenation accepts fragments with several roots: <a/><b/> becomes
				// <Model><a/><b/></Model>.
				model = getDOM("<Model>" + xmlModel + "</Model>");  
			}
			
		} else {
		
			model = getDOM(xmlModel);
		}
		
		return createDocument(documentType, model);
	}
	
	public Document createDocument(int documentType, Document xmlModel) throws Exception {

		Node model = xmlModel.getDocumentElement();
		Document dom;
		switch(documentType){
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
		
		// A deep copy is imported because a node can only be appended within its owner document.
		model = dom.importNode(model, true);
		
		if(documentType == DATA_ENVELOPPE || documentType == XML_DB_ENVELOPPE){
			dom.getDocumentElement().appendChild(model);
		}
		else{	
			// Query types put the model inside the template's Model element, giving <Query><Model
			// isNew='false'><X/></Model></Query> for a model X.
			dom.getDocumentElement().getFirstChild().appendChild(model);
		}
		
		return dom;
	}	
	
    /**
     * Replaces every occurrence of old, searching again after the inserted text so that a
     * replacement containing old is not rescanned. Example: replace("aa", "a", "ab") first gives
     * "aba", then the search resumes at 2 and yields "abab". A null replacement removes the
     * matches.
     */
    public static String replace(String string, String old, String n) {
	        if (string == null) return null;
	        if (n == null) n = "";
	        int index = string.indexOf(old);
	        while (index != -1) {
	            string = string.substring(0, index) + n + string.substring(index + old.length());
	            index = string.indexOf(old, index + n.length());
	        }
	        return string;
     }
		
	 public static void writeXMLFile(Document doc, File file) throws Exception
     {
           // A new transformer factory is used rather than the instance field, since the method is
           // static; output is indented.
           Transformer transformer = TransformerFactory.newInstance().newTransformer();
           DOMSource source = new DOMSource(doc);
           StreamResult stream = new StreamResult(file);
           transformer.setOutputProperty(OutputKeys.INDENT, "yes");
           transformer.transform(source, stream);
     }
		
}
