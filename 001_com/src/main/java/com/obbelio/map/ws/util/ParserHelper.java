package com.obbelio.map.ws.util;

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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * <span
 * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Description
 * de ParserHelper</span>
 * 
 */

public class ParserHelper {

    /**
     * Standard SAX property that routes comment, CDATA and DTD events to a LexicalHandler.
     */
    private static final String LEXICAL_HANDLER_PROPERTY_NAME = "http://xml.org/sax/properties/lexical-handler";

    private SAXParserFactory saxParserFactory;

    private DocumentBuilderFactory domBuilderFactory;

    private TransformerFactory transformerFactory;

    /**
     * The factories are built once per helper, and each parse or getDOM call gets a new parser or
     * builder from them.
     */
    public ParserHelper() {
        super();
        saxParserFactory = SAXParserFactory.newInstance();
        domBuilderFactory = DocumentBuilderFactory.newInstance();
        this.transformerFactory = TransformerFactory.newInstance();
        // Must run before any parser is created so that every parser inherits these features.
        disableExternalEntities();
    }

    // les entites et DTD externes ne sont pas chargees par les parsers
    private void disableExternalEntities() {
        String[] features = { "http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities",
                "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
        for (String feature : features) {
            try {
                saxParserFactory.setFeature(feature, false);
            } catch (Exception e) {
                // feature non supportee par ce parser
            }
            try {
                domBuilderFactory.setFeature(feature, false);
            } catch (Exception e) {
                // feature non supportee par ce parser
            }
        }
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Permet
     * de parser</span>
     * 
     * @param source une chaine de caractere contenant le XML
     * @param handler un handler SAX
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void parse(String source, DefaultHandler handler) throws SAXException, ParserConfigurationException, IOException {

        StringReader sr = new StringReader(source);
        try {
            parse(new InputSource(sr), handler);
        } finally {
            sr.close();
        }
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Permet
     * de parser</span>
     * 
     * @param source un stream contenant le xml
     * @param handler un handler SAX
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void parse(final InputStream source, final DefaultHandler handler) throws SAXException,
            ParserConfigurationException, IOException {
        // The stream is not closed here; the caller owns it.
        parse(new InputSource(source), handler);
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Permet
     * de parser</span>
     * 
     * @param source un stream contenant le xml
     * @param handler un handler SAX
     * @throws SAXException
     * @throws ParserConfigurationException
     * @throws IOException
     */
    public void parse(final InputSource source, final DefaultHandler handler) throws SAXException,
            ParserConfigurationException, IOException {
        // A new parser per call, so the property set below never leaks to another handler.
        SAXParser saxParser = saxParserFactory.newSAXParser();

        // pour que les parsers sachent que c'est un lexical handler
        if (handler instanceof LexicalHandler) {
            // Only a handler implementing LexicalHandler receives comment and CDATA events.
            saxParser.setProperty(LEXICAL_HANDLER_PROPERTY_NAME, handler);
        }

        saxParser.parse(source, handler);

    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Transforme
     * une chaine de caracteres avec un XML en DOM</span>
     * 
     * @param source une chaine de caractere, c'est le document XML
     * @return le DOM
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public Document getDOM(final String source) throws IOException, ParserConfigurationException, SAXException {

        StringReader sr = new StringReader(source);
        try {
            // This is set on the shared factory, so it stays in effect for later builders.
            domBuilderFactory.setIgnoringElementContentWhitespace(true);
            DocumentBuilder builder = domBuilderFactory.newDocumentBuilder();

            return builder.parse(new InputSource(sr));
        } finally {
            sr.close();
        }
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Transforme
     * un DOM en chaine de caracteres</span>
     * 
     * @param document le DOM
     * @return une chaine de caractere, c'est le document XML
     * @throws TransformerConfigurationException
     * @throws IOException
     * @throws TransformerException
     */
    public String getXMLString(final Node document) throws TransformerConfigurationException, IOException, TransformerException {
        StringWriter sw = new StringWriter();
        try {
            // A transformer without a stylesheet copies the DOM unchanged into the writer.
            Transformer transformer = transformerFactory.newTransformer();
            transformer.transform(new DOMSource(document), new StreamResult(sw));
            return sw.toString();
        } finally {
            sw.close();
        }
    }

    /**
     * Retourne la liste des noeuds dont le nom local correspond au nom
     * spécifié en argument.
     * 
     * @param node le noeud XML d'origine
     * @param nodeName le nom local des noeuds enfants recherchés
     * @return la liste des noeuds enfants comportant le nom recherché
     * @throws Exception
     */
    public NodeList getNodesByTagName(final Node node, final String nodeName) throws Exception {

        // Matching children are deep-copied into a new document under a shallow copy of node, so
        // edits to the result do not touch the original. Returns null when node has no children.
        // Returns an empty list when no child matches. Children without a local name match by node
        // name.
        NodeList nodeList = node.getChildNodes();

        if (nodeList != null && nodeList.getLength() > 0) {

            Node childNode = null;
            String name = null;

            // A fresh factory is used only to create an empty document; nothing is parsed with it.
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document document = builder.newDocument();

            // The shallow import copies the element and its attributes, but not its children.
            document.appendChild(document.importNode(node, false));
            Node rootNode = document.getDocumentElement();

            int length = nodeList.getLength();
            for (int i = 0; i < length; i++) {

                childNode = nodeList.item(i);
                name = childNode.getLocalName();
                if (name == null) {
                    name = childNode.getNodeName();
                }

                if (name != null && name.equals(nodeName)) {
                    rootNode.appendChild(document.importNode(childNode, true));
                }
            }

            return rootNode.getChildNodes();
        }
        return null;
    }

    /**
     * Procure la valeur d'un attribut XML à partir de son nom.
     * 
     * @param node le noeud XML dont les attributs sont à analyser
     * @param name le nom de l'attribut dont on doit connaître la valeur
     * @return la valeur de l'attribut recherché
     */
    public String getXMLAttributeValue(final Node node, final String name) {

        String value = null;

        // Returns null both for non-elements and for a missing attribute.
        NamedNodeMap nodeMap = node.getAttributes();
        if (nodeMap != null) {

            Node attributeNode = nodeMap.getNamedItem(name);
            if (attributeNode != null) {
                value = attributeNode.getNodeValue();
            }
        }
        return value;
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Applique
     * une feuille de transformation XSL sur un doc XML et retourne le document transformé</span>
     * 
     * @param xmlData une chaine de caractere, c'est le document XML
     * @param xslFile un fichier XSL
     * @return une chaine de caractere, c'est la version du document transformé
     * @throws TransformerConfigurationException
     * @throws IOException
     * @throws TransformerException
     */
    public String getTransformation(String xmlData, File xslFile) throws TransformerConfigurationException, IOException,
            TransformerException {
        StringWriter sw = new StringWriter();
        try {

            StringReader sr = new StringReader(xmlData);
            Source xmlSource = new StreamSource(sr);
            // The stylesheet is compiled again on every call.
            Source xsl = new StreamSource(xslFile);

            Transformer transformer = this.transformerFactory.newTransformer(xsl);

            transformer.transform(xmlSource, new StreamResult(sw));
            return sw.toString();
        } finally {
            sw.close();
        }
    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Set
     * la valeur de l'attribut correspondant dans le DOM</span>
     * 
     */
    public void setAttributeValue(final Node node, final String propertyName, final String propertyValue) throws Exception {

        // node must be an Element. Its attributes are read here, and a missing one is created
        // through an Element cast.
        NamedNodeMap nnm = node.getAttributes();

        Node property = nnm.getNamedItem(propertyName);
        if (property == null) {
            // on doit le créer au lieu juste setter la valeur
            Element elem = (Element) node;
            elem.setAttribute(propertyName, propertyValue);
        } else {
            property.setNodeValue(propertyValue);
        }

    }

    /**
     * <span
     * style="color: rgb(0, 0, 0); font-family: Helvetica,Arial,sans-serif; font-size: 13px;">Mettre
     * à vide la valeur de l'attribut nodeName</span>
     * 
     */
    public void clearValue(Node node, String nodeName) {
        // Matches direct children by node name, including any prefix, and removes only the first
        // child of each match.
        NodeList nList = node.getChildNodes();
        for (int i = 0; i < nList.getLength(); i++) {
            if (nList.item(i).getNodeName().equals(nodeName) && nList.item(i).getFirstChild() != null) {
                nList.item(i).removeChild(nList.item(i).getFirstChild());
            }
        }
    }

}
